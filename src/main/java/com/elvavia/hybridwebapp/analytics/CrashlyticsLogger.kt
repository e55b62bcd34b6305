/*
 * Forwards the shared logger's exceptions and messages to Firebase Crashlytics. If setting a
 * custom key in define fails, the error is remembered, and from then on send and log only write an
 * error to the Android log. setUserId does not check that state. Each call fetches the Crashlytics
 * instance again, and a call is skipped when that fetch fails.
 */
package com.elvavia.hybridwebapp.analytics

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elvavia.logger.CrashLoggerInterface

class CrashlyticsLogger : CrashLoggerInterface {

    private var defineError : Throwable? = null

    override fun define(context: String, key: String) {

        try {
            FirebaseCrashlytics
                .getInstance()
                .setCustomKey(key, context)
        } catch (e : Throwable) {
            e.printStackTrace()
            // This is never cleared, so one failed define turns off send and log for the life of
            // this instance.
            defineError = e
        }

    }

    override fun send(exception: Exception) {
        if ( defineError == null) {
            crashlytics()
                ?.recordException(exception)
        }
        else Log.e("CrashlyticsLogger", "Bad configuration -> exception not sent")

    }

    override fun log(level: Int, message: String) {
        if( defineError == null) {
            crashlytics()
                ?.log(message)
        }
        else Log.e("CrashlyticsLogger", "Bad configuration -> log not sent")
    }

    fun setUserId(userId: String) {
        crashlytics()?.setUserId(userId)
    }

    /**
     * The Crashlytics instance, or null when Firebase refuses it (the app ships no configuration).
     */
    private fun crashlytics(): FirebaseCrashlytics? =
        try {
            FirebaseCrashlytics.getInstance()
        } catch (e : Throwable) {
            e.printStackTrace()
            null
        }
}
