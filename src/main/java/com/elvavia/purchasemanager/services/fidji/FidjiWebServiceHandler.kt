/*
 * Sends JSON POST requests to the Fidji web service and reports the outcome through one callback,
 * which receives null on success or a ProductException. send reads the global
 * FidjiStoreKit.setting for the base URL and token, appends each path segment, adds a token header
 * chosen by the token mode, and passes the call to enqueue, which subclasses may override. A
 * status other than 200, a missing body or unparsable JSON each becomes an exception, and an
 * "error" object is converted by extractError. purchaseJson and restoreJson build the bodies that
 * the sync and restore subclasses post.
 */
package com.elvavia.purchasemanager.services.fidji

import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.ProductType
import com.elvavia.purchasemanager.models.TokenMode
import com.elvavia.purchasemanager.utils.nonNullMessage
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

open class FidjiWebServiceHandler {

    internal fun send(
        urlPath: Array<String>,
        jsonPost: JSONObject,
        callback: (ProductException?) -> Unit
    ) {
        // A missing setting or token is reported through the callback at once, on the caller's
        // thread, before any request is built.
        val setting = FidjiStoreKit.setting
        if (setting == null) {
            callback.invoke(ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "Undefine Setting"))
            return
        }

        val token = setting.token
        if (token == null) {
            callback.invoke(
                ProductException.Internal(
                    ProductErrorCode.UNKNOWN_ERROR,
                    "Undefine Token in Setting"
                )
            )
            return
        }

        var url = setting.fullFidjiUrl()
        // For example, ["store", "s1", "purchase"] gives base + "/store/s1/purchase", and an empty
        // array posts to the base URL itself. Segments are appended without escaping.
        for (urlPart in urlPath) {
            url += "/$urlPart"
        }
        try {
            val rawBody = jsonPost.toString().toByteArray()
            val body = rawBody.toRequestBody("application/json".toMediaTypeOrNull())
            val builder = Request.Builder()
                .url(url)
                .post(body)
                .header("Content-Type", "application/json")
            // Token modes other than these two send no token header.
            when (token.mode) {
                TokenMode.ANONYMOUS -> {
                    builder.header("x-anonymous-token", token.value)
                }
                TokenMode.SYNCHRONIZED -> {
                    builder.header("x-user-token", token.value)
                }
                else -> {}
            }

            // A new client is built for each request.
            val okHttpClient = OkHttpClient.Builder().build()
            val httpCall = okHttpClient.newCall(builder.build())
            enqueue(httpCall, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback.invoke(
                        ProductException.Phenix(
                            ProductErrorCode.UNKNOWN_ERROR,
                            "${e.javaClass.simpleName} : ${e.nonNullMessage}"
                        )
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    // Any status other than 200, including other 2xx codes, counts as a failure.
                    // The body is closed unread, and the status is passed as the third argument,
                    // which SyncHandler reads as apiCode to detect 403.
                    if (response.code != 200) {
                        response.close()
                        callback.invoke(ProductException.Phenix(ProductErrorCode.HTTP_ERROR, "HTTP ERROR ${response.code}", response.code))
                        return
                    }

                    try {
                        // A null body gives BAD_RESPONSE_ERROR. A body that is not a JSON object
                        // throws JSONException, which is caught below and gives the same code.
                        val jsonBody = response.body?.string()?.let { JSONObject(it) }
                        if (jsonBody == null) {
                            callback.invoke(ProductException.Phenix(ProductErrorCode.BAD_RESPONSE_ERROR, "No body in Phenix response"))
                            return
                        }
                        if (jsonBody.has("error")) {
                            val errorInfo = jsonBody.getJSONObject("error")
                            // extractError returns null for code 10424, so that payload reaches
                            // the callback as a success.
                            callback.invoke(extractError(errorInfo))
                            return
                        }
                        callback.invoke(null)
                    } catch (t: Throwable) {
                        // JSON problems are reported as service-side errors, and any other
                        // throwable, such as a malformed error string in extractError, as an
                        // internal error.
                        callback.invoke(
                            if (t is JSONException) {
                                ProductException.Phenix(
                                    ProductErrorCode.BAD_RESPONSE_ERROR,
                                    t.nonNullMessage
                                )
                            } else {
                                ProductException.Internal(
                                    ProductErrorCode.UNKNOWN_ERROR,
                                    "${t.javaClass.simpleName} : ${t.nonNullMessage}"
                                )
                            }
                        )
                        return
                    }
                }
            })
        } catch (e: Exception) {
            // This catches failures that happen while the request is built, such as a URL that
            // Request.Builder rejects. Exceptions thrown inside the OkHttp callbacks are not
            // caught here.
            callback.invoke(
                ProductException.Internal(
                    ProductErrorCode.UNKNOWN_ERROR,
                    "Request not sent! ${e.javaClass.simpleName} : ${e.nonNullMessage}"
                )
            )
        }
    }

    /**
     * Two payload shapes are accepted. One is a single-key object whose value is "<code> :
     * <message>": {"k":"403 : denied"} gives code 403 and message "denied", and only the text
     * between the first and second separator is kept. The other is an object with "code" and
     * "message" keys. A non-numeric code or a missing separator throws.
     */
    fun extractError(errorInfo: JSONObject): ProductException? {
        val message: String
        val code: Int
        if (errorInfo.length() == 1) {
            val errorJsonString = errorInfo.getString(errorInfo.keys().next())
            val parts = errorJsonString.split(" : ")
            code = parts[0].toInt()
            message = parts[1]
        } else {
            message = errorInfo.getString("message")
            code = errorInfo.getInt("code")
        }
        if (code == 10424) {
            // code 10424 is not reported as an error
            return null
        }
        return ProductException.Phenix(
            ProductErrorCode.API_ERROR,
            message,
            code
        )
    }

    protected fun purchaseJson(
        receipt: String,
        issue: String? = null
    ): JSONObject {
        val resBody = JSONObject()
        resBody.put("receipt", receipt)
        resBody.put("receipt_type", "google")
        issue?.let {
            // When issue parses as an integer it is sent as a number, so "42" becomes 42.
            // Otherwise the original string is sent, and the key is left out when issue is null.
            resBody.put("issue_id", it.toIntOrNull() ?: it)
        }
        return resBody
    }

    protected fun restoreJson(receipt: String, productType: ProductType): JSONObject {
        val resBody = JSONObject()
        resBody.put("receipt", receipt)
        resBody.put("receipt_type", "google")
        // A type with no mapping throws ProductException, and both callers catch it and report it.
        when (productType) {
            ProductType.SUBSCRIPTION -> {
                resBody.put("product_type", "subscription")
            }
            ProductType.RESTORABLE_ITEM, ProductType.CONSUMABLE_ITEM -> {
                resBody.put("product_type", "unit_purchase")
            }
            else -> throw ProductException.Internal(
                ProductErrorCode.UNKNOWN_ERROR, "Bad product type : $productType"
            )
        }
        return resBody
    }

    /**
     * This is open so a subclass can change how the call runs. The default queues the call on
     * OkHttp's dispatcher.
     */
    protected open fun enqueue(httpCall: Call, callback: Callback) {
        httpCall.enqueue(callback)
    }
}
