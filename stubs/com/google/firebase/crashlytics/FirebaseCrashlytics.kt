// Stand-in for the Firebase Crashlytics SDK, which no registry reached here serves: a report goes
// to the Android log in place of Google's crash-report server. An app uses the real SDK instead.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(throwable: Throwable) {
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
