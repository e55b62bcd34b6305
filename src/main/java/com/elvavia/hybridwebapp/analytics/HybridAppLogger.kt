/*
 * Registers the app's analytics loggers with the shared Logger and keeps their user id in step
 * with the current customer. It listens for token changes, and the Matomo logger exists only when
 * an app id is configured.
 */
package com.elvavia.hybridwebapp.analytics

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.webkit.HybridNativeInterface
import com.elvavia.hybridwebapp.webkit.Token
import com.elvavia.logger.Logger
import java.util.Observable
import java.util.Observer

class HybridAppLogger(val hybrid: HybridNativeInterface) : Observer {

    private val crashlyticsLogger by lazy { CrashlyticsLogger() }
    private val matomoLogger = AppSetting.pressDataAppId?.let { MatomoLogger(it, hybrid.context.applicationContext) }

    init {
        Logger.add(crashlyticsLogger)
        matomoLogger?.let { Logger.add(it) }
        hybrid.tokenChangeObservable.addObserver(this)
    }

    override fun update(observable: Observable?, arg: Any?) {
        when(arg) {
            is Token -> arg.customerHash?.let {
                crashlyticsLogger.setUserId(it)
                matomoLogger?.setUserId(it)
            }
        }
    }
}
