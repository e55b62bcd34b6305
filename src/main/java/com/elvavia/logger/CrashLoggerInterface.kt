package com.elvavia.logger

/**
 * CrashLoggerInterface allows to implement crash reporting
 */
interface CrashLoggerInterface {
    /**
     * Define a Key Value attached to the next reports
     */
    fun define(context: String, key: String)

    /**
     * Send an Exception
     */
    fun send(exception: Exception)

    /**
     * Log message with level of urgency
     */
    fun log(level: Int, message: String)
}
