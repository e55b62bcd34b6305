/*
 * Stand-in for the publisher's servers: the web app's site and the Phenix/Fidji service.
 * One small HTTP server (the JDK's HttpServer) on 127.0.0.1, serving from the files in stubs/files.
 * R.string.websiteUrl and R.string.phenixUrl point at it. Started by the tests that need it and by
 * the start command (AppStart).
 */
package com.melrerix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object StubServer {
    const val PORT = 8765
    const val SITE = "/site/"
    const val PHENIX = "/phenix/"

    /** The served files: stubs/files under the project folder (the working folder of Maven's runs). */
    val files = File(System.getProperty("stubs.files", "stubs/files"))

    /**
     * The service's routes under /phenix/, tried in order with the path's parts after it
     * (e.g. ["385", "info"]); each answers true when it has handled the exchange.
     */
    private val phenixRoutes: List<(HttpExchange, List<String>) -> Boolean> = listOf(
        ::info,
        FidjiRoutes::purchase,
        FidjiRoutes::restore,
        DownloadRoutes::issue,
        DownloadRoutes::cover,
    )

    private var server: HttpServer? = null

    val running: Boolean
        @Synchronized get() = server != null

    @Synchronized
    fun start() {
        if (server != null) return
        server = bind().apply {
            createContext(SITE) { ex -> guarded(ex) { site(ex) } }
            createContext(PHENIX) { ex ->
                guarded(ex) {
                    val parts = ex.requestURI.path.removePrefix(PHENIX).split('/').filter { it.isNotEmpty() }
                    if (phenixRoutes.none { it(ex, parts) }) respond(ex, 404, "no route ${ex.requestURI.path}")
                }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            start()
        }
    }

    /** Binds the port, waiting a while for another run on this machine to let it go. */
    private fun bind(): HttpServer {
        for (attempt in 1..100) {
            try {
                return HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
            } catch (e: java.net.BindException) {
                Thread.sleep(300)
            }
        }
        return HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The site: a folder's index.html, or the file itself, from stubs/files/site. */
    private fun site(ex: HttpExchange) {
        var file = File(files, "site/" + ex.requestURI.path.removePrefix(SITE))
        if (file.isDirectory) file = File(file, "index.html")
        if (!file.isFile) return respond(ex, 404, "not found")
        respond(ex, 200, file.readBytes(), if (file.name.endsWith(".html")) "text/html" else "application/octet-stream")
    }

    /** GET {appId}/info: the application's description, from stubs/files/phenix/info.json. */
    private fun info(ex: HttpExchange, parts: List<String>): Boolean {
        if (parts.size != 2 || parts[1] != "info") return false
        respond(ex, 200, File(files, "phenix/info.json").readBytes(), "application/json")
        return true
    }

    private fun guarded(ex: HttpExchange, handler: () -> Unit) {
        try {
            handler()
        } catch (e: Exception) {
            e.printStackTrace()
            respond(ex, 500, e.toString())
        } finally {
            ex.close()
        }
    }

    fun respond(ex: HttpExchange, code: Int, body: String, type: String = "text/plain") =
        respond(ex, code, body.toByteArray(), type)

    fun respond(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    /** The request's body as text. */
    fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
}
