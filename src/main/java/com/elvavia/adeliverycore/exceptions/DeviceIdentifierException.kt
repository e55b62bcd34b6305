package com.elvavia.adeliverycore.exceptions

/**
 * Thrown by JNICore.deviceToken when the device id is refused (too long, or not the stored one).
 */
class DeviceIdentifierException(message: String) : Exception(message)
