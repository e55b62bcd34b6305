/*
 * Streams one HTTP GET into a local file. start enqueues the call on the shared OkHttpClient, save
 * copies the body in 16 KiB chunks, and complete reports null or a DownloaderError. deinit marks
 * the request released and cancels the call, which both silences the report and stops the copy at
 * its next chunk.
 */
package com.elvavia.documentdownloader

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads url into the file at destination on OkHttp's threads, telling progressCallback the
 * bytes received and the total (-1 when unknown). A status other than 2xx is SERVER_CODE_ERROR; a
 * failed transfer leaves no file behind.
 */
class SimpleFileDownloader(val url: URL, val destination: URL) : Request() {

    /**
     * Called on OkHttp's thread after each chunk. total is the body's contentLength, which is -1
     * when the length is unknown.
     */
    var progressCallback: ((received: Long, total: Long) -> Unit)? = null

    private var call: Call? = null

    override fun start() {
        val httpCall = client.newCall(okhttp3.Request.Builder().url(url).build())
        call = httpCall
        httpCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // This also runs when deinit cancels the call, but complete then reports nothing
                // because released is already set.
                complete(DownloaderError(DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION, null, e))
            }

            override fun onResponse(call: Call, response: Response) {
                response.use { complete(save(it)) }
            }
        })
    }

    /**
     * Returns null on success, else the error. A status other than 2xx returns before the
     * destination file is opened.
     */
    private fun save(response: Response): DownloaderError? {
        if (!response.isSuccessful) {
            return DownloaderError(DownloaderError.DocumentDownloaderError.SERVER_CODE_ERROR, response.code)
        }
        val file = File(destination.toURI())
        try {
            file.parentFile?.mkdirs()
            val body = response.body!!
            val total = body.contentLength()
            var received = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checked after each read, so a released downloader stops without writing
                        // that chunk. The IOException goes to the catch below, which deletes the
                        // partial file.
                        if (released) throw IOException("Canceled")
                        output.write(buffer, 0, read)
                        received += read
                        progressCallback?.invoke(received, total)
                    }
                }
            }
            return null
        } catch (e: Exception) {
            // Any failure, such as a connection dropped mid-stream, removes the partly written
            // file.
            file.delete()
            return DownloaderError(DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION, null, e)
        }
    }

    override fun deinit() {
        super.deinit()
        progressCallback = null
        call?.cancel()
        call = null
    }

    companion object {
        /**
         * A single client is shared by every file download and by DlyDownloader's info requests;
         * it is built on first use.
         */
        internal val client: OkHttpClient by lazy { OkHttpClient() }
    }
}
