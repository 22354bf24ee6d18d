// Stand-in for Firebase Cloud Messaging's message, read from a messaging intent's extras
// "from", "data" (strings) and "notification" ("title", "body").
package com.google.firebase.messaging

import android.content.Intent

class RemoteMessage(intent: Intent) {
    val from: String? = intent.getStringExtra("from")
    val data: Map<String, String> = intent.getBundleExtra("data")
        ?.let { bundle -> bundle.keySet().associateWith { bundle.getString(it).orEmpty() } }
        ?: emptyMap()
    val notification: Notification? = intent.getBundleExtra("notification")
        ?.let { Notification(it.getString("title"), it.getString("body")) }

    class Notification(val title: String?, val body: String?)
}
