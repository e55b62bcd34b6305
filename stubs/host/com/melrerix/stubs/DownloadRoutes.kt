/*
 * Stand-in for the publisher's download service (part of StubServer, under /phenix/):
 *   GET {appId}/store/{storeId}/issues/{issueId}/download, with the token in x-anonymous-token or
 *       x-user-token: {"url": the archive's address, "md5": its MD5, "drm": the DRM block (base64)
 *       binding the issue's uid to the device whose token it is}. No token: 401; a token that is
 *       not a device token ({"id", "sgn", ...}, as JNICore.deviceToken gives it here): 403; a store
 *       not in phenix/info.json or an issue with no folder: 404.
 *   GET {appId}/store/{storeId}/issues/{issueId}/archive: the archive built from stubs/files/issues/{issueId}.
 *   GET covers/{issueId}/cover-medium.jpg: a plain placeholder cover for a known issue.
 */
package com.melrerix.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

object DownloadRoutes {

    /** When set, archive answers wait for it (at most 20 s): a test holds a download in progress. */
    @Volatile
    var gate: CountDownLatch? = null

    /** When set, archive bytes are passed through it after their MD5 is given: a transfer that corrupts. */
    @Volatile
    var tamper: ((ByteArray) -> ByteArray)? = null

    fun issue(ex: HttpExchange, parts: List<String>): Boolean {
        if (parts.size != 6 || parts[1] != "store" || parts[3] != "issues") return false
        val appId = parts[0]
        val storeId = parts[2]
        val issueId = parts[4]
        val action = parts[5]
        if (action != "download" && action != "archive") return false
        val stores = JSONObject(StubServer.files.resolve("phenix/info.json").readText()).getJSONArray("stores")
        val source = DlyArchive.source(issueId)
        if ((0 until stores.length()).none { stores.getJSONObject(it).getString("id") == storeId } || !source.isDirectory) {
            StubServer.respond(ex, 404, "no issue $issueId in store $storeId")
            return true
        }
        val archive = DlyArchive.build(source)
        if (action == "archive") {
            gate?.await(20, TimeUnit.SECONDS)
            StubServer.respond(ex, 200, tamper?.invoke(archive) ?: archive, "application/octet-stream")
            return true
        }
        val token = ex.requestHeaders.getFirst("x-anonymous-token") ?: ex.requestHeaders.getFirst("x-user-token")
        if (token.isNullOrEmpty()) {
            StubServer.respond(ex, 401, "no token")
            return true
        }
        val signature = try {
            JSONObject(token).getString("sgn")
        } catch (e: Exception) {
            StubServer.respond(ex, 403, "not a device token")
            return true
        }
        val uid = String(DlyArchive.entries(archive)[DlyArchive.UID]!!)
        val answer = JSONObject()
            .put("url", "http://127.0.0.1:${StubServer.PORT}${StubServer.PHENIX}$appId/store/$storeId/issues/$issueId/archive")
            .put("md5", MessageDigest.getInstance("MD5").digest(archive).joinToString("") { "%02x".format(it) })
            .put("drm", Base64.getEncoder().encodeToString(DlyArchive.drmBlock(uid, signature)))
        StubServer.respond(ex, 200, answer.toString(), "application/json")
        return true
    }

    fun cover(ex: HttpExchange, parts: List<String>): Boolean {
        if (parts.size != 3 || parts[0] != "covers" || parts[2] != "cover-medium.jpg") return false
        if (!DlyArchive.source(parts[1]).isDirectory) {
            StubServer.respond(ex, 404, "no cover for ${parts[1]}")
            return true
        }
        val image = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(40, 90, 160); fillRect(0, 0, 60, 80); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        StubServer.respond(ex, 200, out.toByteArray(), "image/jpeg")
        return true
    }
}
