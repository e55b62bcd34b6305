package com.elvavia.logger

/**
 * DataLoggerInterface allows to implement data collect
 */
interface DataLoggerInterface {
    /**
     * Log Map of data
     * @param data Map of data
     */
    fun sendData(data: Map<DataKey, String>)
}
