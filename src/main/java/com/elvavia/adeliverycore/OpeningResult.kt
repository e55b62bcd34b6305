package com.elvavia.adeliverycore

/**
 * Results of JNICore.openArchive, as JNICore.openResult gives them. The constant at index i has a
 * value of magnitude i + 1 (success positive, errors negative), so a result r names the entry |r|-1.
 */
enum class OpeningResult(val value: Int) {
    DOCOPEN_OK(1),
    DOCOPEN_FILE_NOT_FOUND(-2),
    DOCOPEN_BAD_FORMAT(-3),
    DOCOPEN_DRM_ERROR(-4),
    DOCOPEN_BAD_HANDLE(-5)
}
