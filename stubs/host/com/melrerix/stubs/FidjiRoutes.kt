/*
 * Stand-in for the publisher's Fidji purchase service (the receipts sync behind FidjiStoreKit):
 * POST {appId}/store/{store}/purchase/google/offer/{offer} and POST {appId}/restore under the
 * stub server's /phenix/. The answers follow the posted token header and receipt, checked against
 * the offers and receipts listed in stubs/files/phenix/fidji.json and the app and stores of info.json.
 */
package com.melrerix.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.io.File

object FidjiRoutes {
    /** One accepted post: its path parts, the token header's name and value, and its JSON body. */
    class Post(val parts: List<String>, val tokenHeader: String, val token: String, val body: JSONObject)

    /** The posts the service has read, in order. */
    val received: MutableList<Post> = java.util.Collections.synchronizedList(mutableListOf())

    private fun json(name: String) = JSONObject(File(StubServer.files, "phenix/$name").readText())

    /** POST {appId}/store/{store}/purchase/google/offer/{offer}: registers a purchase receipt for the offer. */
    fun purchase(ex: HttpExchange, parts: List<String>): Boolean {
        if (parts.size != 7 || parts[1] != "store" || parts[3] != "purchase" || parts[4] != "google" || parts[5] != "offer") return false
        val post = read(ex, parts) ?: return true
        val info = json("info.json")
        val stores = info.getJSONArray("stores")
        if ((0 until stores.length()).none { stores.getJSONObject(it).getString("id") == parts[2] }) {
            StubServer.respond(ex, 404, "unknown store ${parts[2]}")
            return true
        }
        val offer = json("fidji.json").getJSONObject("offers").optJSONObject(parts[6])
            ?: return answerError(ex, 404, "Unknown offer ${parts[6]}", single = true)
        val receipt = receiptOf(ex, post.body) ?: return true
        if (receipt.optString("productId") != offer.getString("product_id"))
            return answerError(ex, 400, "Receipt does not match offer ${parts[6]}")
        if (offer.has("issue_id") && post.body.opt("issue_id")?.toString() != offer.get("issue_id").toString())
            return answerError(ex, 400, "Offer ${parts[6]} is not for issue ${post.body.opt("issue_id")}")
        // A receipt the service already holds is refused: the app then restores it.
        if (listed("registered", receipt.optString("purchaseToken"))) {
            StubServer.respond(ex, 403, "receipt already registered")
            return true
        }
        val answer = JSONObject().put("offer_id", parts[6].toInt()).put("product_id", offer.getString("product_id"))
            .put("issue_id", post.body.opt("issue_id")).put("token_type", post.tokenHeader)
        StubServer.respond(ex, 200, JSONObject().put("purchase", answer).toString(), "application/json")
        return true
    }

    /** POST {appId}/restore: restores a receipt of a known product, of the product type posted. */
    fun restore(ex: HttpExchange, parts: List<String>): Boolean {
        if (parts.size != 2 || parts[1] != "restore") return false
        val post = read(ex, parts) ?: return true
        val receipt = receiptOf(ex, post.body) ?: return true
        val productId = receipt.optString("productId")
        val offers = json("fidji.json").getJSONObject("offers")
        val offer = offers.keys().asSequence().map { offers.getJSONObject(it) }
            .firstOrNull { it.getString("product_id") == productId }
            ?: return answerError(ex, 404, "Unknown product $productId")
        val type = post.body.optString("product_type")
        if (type != offer.getString("type"))
            return answerError(ex, 400, "Product $productId is not a $type", single = true)
        if (listed("revoked", receipt.optString("purchaseToken")))
            return answerError(ex, 410, "Purchase revoked", single = true)
        val answer = JSONObject().put("product_id", productId).put("product_type", type)
        StubServer.respond(ex, 200, JSONObject().put("restored", answer).toString(), "application/json")
        return true
    }

    /** Checks the method, the app id and the token header, and reads the JSON body; null once answered. */
    private fun read(ex: HttpExchange, parts: List<String>): Post? {
        if (ex.requestMethod != "POST") {
            StubServer.respond(ex, 405, "POST only")
            return null
        }
        if (parts[0] != json("info.json").get("app_id").toString()) {
            StubServer.respond(ex, 404, "unknown app ${parts[0]}")
            return null
        }
        val header = listOf("x-user-token", "x-anonymous-token").firstOrNull { !ex.requestHeaders.getFirst(it).isNullOrEmpty() }
        if (header == null) {
            StubServer.respond(ex, 401, "no token")
            return null
        }
        val body = try {
            JSONObject(StubServer.body(ex))
        } catch (e: Exception) {
            StubServer.respond(ex, 400, "bad JSON")
            return null
        }
        return Post(parts, header, ex.requestHeaders.getFirst(header), body).also { received.add(it) }
    }

    /** The posted Google receipt, parsed; null once an error is answered. */
    private fun receiptOf(ex: HttpExchange, body: JSONObject): JSONObject? {
        if (body.optString("receipt_type") != "google") {
            answerError(ex, 400, "Unsupported receipt type ${body.optString("receipt_type")}")
            return null
        }
        val receipt = try {
            JSONObject(body.getString("receipt"))
        } catch (e: Exception) {
            answerError(ex, 400, "Unreadable receipt")
            return null
        }
        if (receipt.optString("purchaseToken").isEmpty() || receipt.optString("packageName").isEmpty()) {
            answerError(ex, 400, "Incomplete receipt")
            return null
        }
        return receipt
    }

    private fun listed(list: String, token: String): Boolean {
        val tokens = json("fidji.json").getJSONArray(list)
        return (0 until tokens.length()).any { tokens.getString(it) == token }
    }

    /** A 200 answer holding an "error" object: {"e": "code : message"} or {"code", "message"}. */
    private fun answerError(ex: HttpExchange, code: Int, message: String, single: Boolean = false): Boolean {
        val error = if (single) JSONObject().put("e", "$code : $message")
                    else JSONObject().put("code", code).put("message", message)
        StubServer.respond(ex, 200, JSONObject().put("error", error).toString(), "application/json")
        return true
    }
}
