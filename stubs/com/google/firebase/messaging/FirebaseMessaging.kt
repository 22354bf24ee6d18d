// Stand-in for Firebase Cloud Messaging (not to be had here): a random token, kept in the app's
// preferences and, when new, handed to the manifest's messaging service.
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val context = FirebaseApp.instance.applicationContext
    private val prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE)

    val token: Task<String>
        get() = Tasks.forResult(prefs.getString("token", null) ?: newToken())

    /**
     * A random local UUID, unlike Firebase, whose token comes from its servers.
     */
    private fun newToken() = UUID.randomUUID().toString().also { token ->
        prefs.edit().putString("token", token).apply()
        val intent = Intent(ACTION_MESSAGING_EVENT).setPackage(context.packageName)
        for (service in context.packageManager.queryIntentServices(intent, 0)) {
            context.startService(Intent(intent).setClassName(context, service.serviceInfo.name).putExtra(EXTRA_TOKEN, token))
        }
    }

    /**
     * Only stored locally, unlike Firebase, which subscribes through its servers.
     */
    fun subscribeToTopic(topic: String): Task<Void> {
        prefs.edit().putStringSet("topics", prefs.getStringSet("topics", emptySet())!! + topic).apply()
        return Tasks.forResult(null)
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val EXTRA_TOKEN = "token"

        @JvmStatic
        fun getInstance() = FirebaseMessaging()
    }
}
