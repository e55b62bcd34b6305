package com.elvavia.logger

/**
 * Keys of the data sent to every DataLoggerInterface
 */
enum class DataKey {
    CATEGORY,
    ACTION,
    NAME,
    VALUE
}
