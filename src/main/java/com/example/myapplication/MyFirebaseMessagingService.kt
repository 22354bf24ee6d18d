/*
 * Turns incoming FCM messages into system notifications whose tap opens MainActivity with the
 * message's "url" data value. onMessageReceived reads the data and notification payloads.
 * showNotification builds the tap intent, makes sure the high-importance channel exists, and posts
 * under the fixed ID 101, so a new notification replaces one still shown.
 */
package com.example.myapplication

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The new token is only logged here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "Nuovo token registrato: $token")
    }

    /**
     * Only messages carrying a notification payload produce a notification; data-only messages are
     * logged and go no further.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d("FCM", "Messaggio ricevuto da: ${remoteMessage.from}")

        // Null when the data has no "url" key, in which case MainActivity falls back to its home
        // page.
        val urlToOpen = remoteMessage.data["url"]  // Leggi il parametro "url" dai dati della notifica
        Log.d("FCM", "Dati ricevuti: ${remoteMessage.data}")

        // Mostrare la notifica
        remoteMessage.notification?.let {notification ->
            Log.d("FCM", "Notifica ricevuta: ${notification.body}")
            showNotification(notification.title, notification.body, urlToOpen)
        }
    }

    private fun showNotification(title: String?, message: String?, url: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers the intent to
            // its onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("url", url)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and the newest message replaces its extras. FLAG_IMMUTABLE is required
        // from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "FCM_CHANNEL"

        // Creazione del canale di notifica (per Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset its importance, so this runs
            // on every message without undoing user changes.
            val channel = NotificationChannel(channelId, "Notifiche Firebase", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Canale per notifiche FCM"
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Creazione della notifica
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title ?: "Nuova Notifica")
            .setContentText(message ?: "Hai ricevuto un nuovo messaggio")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Mostra la notifica
        NotificationManagerCompat.from(this).notify(101, notification)
    }
}
