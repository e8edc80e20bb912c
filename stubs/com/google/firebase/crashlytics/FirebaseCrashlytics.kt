// Stand-in for the Firebase Crashlytics SDK, which no registry here serves: reports go to the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        /**
         * Always returns one fixed instance, unlike the real SDK, which throws when the default
         * FirebaseApp has not been initialized.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}
