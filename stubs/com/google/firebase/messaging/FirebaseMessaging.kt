// Stand-in for Firebase Cloud Messaging's client (not served by the registry): it issues this app
// instance's registration token, random and the same for the whole process, as a real Tasks API Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(instanceToken)

    companion object {
        private val instanceToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
