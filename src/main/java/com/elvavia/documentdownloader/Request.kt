package com.elvavia.documentdownloader

/**
 * An asynchronous request that reports its end once through callbackCompletion: null on success,
 * else the error. Nothing is reported after deinit.
 */
abstract class Request {
    interface RequestCallCompletion {
        fun onCompletion(error: DownloaderError?)
    }

    @Volatile
    var callbackCompletion: RequestCallCompletion? = null

    @Volatile
    protected var released = false

    abstract fun start()

    open fun deinit() {
        released = true
        callbackCompletion = null
    }

    protected fun complete(error: DownloaderError?) {
        if (!released) callbackCompletion?.onCompletion(error)
    }
}
