package com.elvavia.logger

/**
 * DataLoggerInterface allows to implement data collect
 */
interface DataLoggerInterface {
    /**
     * Log Map of data
     * @param context Map of data
     */
    fun sendData(context: Map<DataKey, String>)
}
