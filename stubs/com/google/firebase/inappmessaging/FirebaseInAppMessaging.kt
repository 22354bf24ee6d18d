// Stand-in for Firebase In-App Messaging (not served here): with no campaigns, events go to the log.
package com.google.firebase.inappmessaging

import android.util.Log

class FirebaseInAppMessaging private constructor() {
    private var suppressed = false

    fun setMessagesSuppressed(suppressed: Boolean) {
        this.suppressed = suppressed
    }

    fun triggerEvent(eventName: String) {
        if (!suppressed) Log.i("FirebaseInAppMessaging", "Evento: $eventName")
    }

    companion object {
        private val instance = FirebaseInAppMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
