// Stand-in for Firebase Cloud Messaging's service (not to be had here): a messaging intent carries a
// new token (EXTRA_TOKEN) or one message (see RemoteMessage).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val token = intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN)
            if (token != null) onNewToken(token) else onMessageReceived(RemoteMessage(intent))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
