package com.elvavia.hybridwebapp.analytics

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.elvavia.logger.CrashLoggerInterface

class CrashlyticsLogger : CrashLoggerInterface {

    /**
     * Set by the first failed define call and never cleared, so every later send and log on this
     * instance is dropped.
     */
    private var defineError : Throwable? = null

    override fun define(context: String, key: String) {

        try {
            FirebaseCrashlytics
                .getInstance()
                .setCustomKey(key, context)
        } catch (e : Throwable) {
            e.printStackTrace()
            defineError = e
        }

    }

    override fun send(execption: Exception) {
        if ( defineError == null) {
            try {
                FirebaseCrashlytics
                    .getInstance()
                    .recordException(execption)
            } catch (e : Throwable) {
                e.printStackTrace()
            }
        }
        else Log.e("CrashlyticsLogger", "Bad configuration -> exception not sent")

    }

    override fun log(level: Int, message: String) {
        if( defineError == null) {
            try {
                FirebaseCrashlytics
                    .getInstance()
                    .log(message)
            } catch (e : Throwable) {
                e.printStackTrace()
            }
        }
        else Log.e("CrashlyticsLogger", "Bad configuration -> log not sent")
    }

    /**
     * Unlike send and log, this does not check defineError.
     */
    fun setUserId(userId: String) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(userId)
        } catch (e : Throwable) {
            e.printStackTrace()
        }
    }
}
