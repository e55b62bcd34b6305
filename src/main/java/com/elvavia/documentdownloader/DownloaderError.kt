package com.elvavia.documentdownloader

/**
 * Why a download ended in error: its code, the HTTP status for SERVER_CODE_ERROR, and the exception
 * behind OTHER_EXCEPTION. The message is the exception's message, else the code's name.
 */
class DownloaderError(
    private val code: DocumentDownloaderError,
    private val httpCode: Int? = null,
    val originalException: Exception? = null
) {
    enum class DocumentDownloaderError {
        CANCELLED,
        SERVER_CODE_ERROR,
        BAD_MD5,
        DRM_ERROR,
        OTHER_EXCEPTION
    }

    val message: String = originalException?.message ?: code.name

    fun downloaderErrorCode(): DocumentDownloaderError = code

    fun httpError(): Int? = httpCode
}
