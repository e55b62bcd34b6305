/*
 * These tests drive the store flows (price check, purchase and restore) through the hybrid
 * activity's bridge. PaidBillingConnector stands in for Play Billing, and use() builds
 * FidjiStoreKit over it. When use() is not called, the store kit defined at start answers instead,
 * and the tests expect billing errors from it. pump runs the main looper and records every script
 * sent to the page. received and valueOf then parse the payloads that each named callback was
 * given. Posts that reach the stub server collect in FidjiRoutes.received, which is cleared before
 * each test. The expected order is start, then use, then the bridge call, then awaitValue.
 */
package com.melrerix.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.purchasemanager.BillingConnector
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.services.fidji.RestoreHandler
import com.elvavia.purchasemanager.services.fidji.SyncHandler
import com.elvavia.purchasemanager.services.google.CheckStore
import com.elvavia.purchasemanager.services.google.HistoryStore
import com.elvavia.purchasemanager.services.google.PaymentStore
import com.melrerix.stubs.FidjiRoutes
import com.melrerix.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Play Billing as a device with a Play account answers; only tests make purchases succeed. It knows
 * the given products, completes the billing flow with [flowCode] and holds the given history.
 */
class PaidBillingConnector(
    private val known: List<ProductDetails> = emptyList(),
    private val flowCode: Int = BillingResponseCode.OK,
    private val history: Map<String, List<PurchaseHistoryRecord>> = emptyMap()
) : BillingConnector() {
    /**
     * This must be set before the task posted by launchBillingFlow runs; use() sets it to the
     * PaymentStore it builds.
     */
    lateinit var listener: PurchasesUpdatedListener
    /**
     * Purchase tokens, in the order acknowledgePurchase and consumeAsync receive them.
     */
    val acknowledged = mutableListOf<String>()
    val consumed = mutableListOf<String>()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * The callback always gets OK, so the store never sees a disconnected client.
     */
    override fun checkConnection(callback: ((BillingResult) -> Unit)?) {
        callback?.invoke(result(BillingResponseCode.OK))
    }

    /**
     * Only known details whose productId matches an asked product are returned, still with OK.
     * Asking for "com.melrerix.unknown" when only issue42 is known gives an empty list, and the
     * page then receives "invalide".
     */
    override fun queryProductDetailsAsync(fidjiProductList: List<Product>, callback: (BillingResult, List<ProductDetails>) -> Unit) =
        callback(result(BillingResponseCode.OK), known.filter { d -> fidjiProductList.any { it.id == d.productId } })

    override fun isFeatureSupported(skuType: String) = result(BillingResponseCode.OK)

    /**
     * The purchase is built from the product id: orderId "GPA.<id>", purchaseToken "token-<id>",
     * purchaseState 0 and not yet acknowledged.
     */
    override fun launchBillingFlow(activity: Activity?, product: Product): BillingResult {
        val purchase = Purchase(JSONObject().put("orderId", "GPA.${product.id}").put("packageName", activity!!.packageName)
            .put("productId", product.id).put("purchaseTime", 1L).put("purchaseState", 0)
            .put("purchaseToken", "token-${product.id}").put("acknowledged", false).toString(), "signature")
        // The result is posted to the main looper, so it arrives in a later task that pump runs,
        // after this method has returned OK for the launch.
        Handler(Looper.getMainLooper()).post {
            // Only an OK flow carries the purchase. Any other code, such as USER_CANCELED, comes
            // with a null list.
            listener.onPurchasesUpdated(result(flowCode), if (flowCode == BillingResponseCode.OK) mutableListOf(purchase) else null)
        }
        return result(BillingResponseCode.OK)
    }

    /**
     * The token is recorded before the OK callback, so a test sees it as soon as the callback's
     * effects have run.
     */
    override fun consumeAsync(queryParams: ConsumeParams, callback: (BillingResult, String) -> Unit) {
        consumed += queryParams.purchaseToken
        callback(result(BillingResponseCode.OK), queryParams.purchaseToken)
    }

    override fun acknowledgePurchase(queryParams: AcknowledgePurchaseParams, callback: (BillingResult) -> Unit) {
        acknowledged += queryParams.purchaseToken
        callback(result(BillingResponseCode.OK))
    }

    /**
     * The history is keyed by product type. A type with no entry, "subs" in most tests, gives an
     * empty list with OK.
     */
    override fun queryPurchaseHistoryAsync(skuType: String, callback: (BillingResult, List<PurchaseHistoryRecord>?) -> Unit) =
        callback(result(BillingResponseCode.OK), history[skuType].orEmpty())
}

@RunWith(RobolectricTestRunner::class)
class StoreJobsTest {
    /**
     * The scripts pump has seen, in order, kept across all pump calls of a test.
     */
    private val sent = mutableListOf<String>()
    /**
     * The last script added; the identity comparison stops sentJs from being added again while it
     * is unchanged.
     */
    private var last: String? = null

    /**
     * FidjiRoutes.received is shared by every test, so each test starts with no posts.
     */
    @Before
    fun clearPosts() = FidjiRoutes.received.clear()

    @After
    fun reset() {
        // The next application start defines the store kit again with the real billing client.
        FidjiStoreKit.instance = null
        StubServer.stop()
    }

    /** Starts the app and gives the page's token to the bridge, as the web app does. */
    private fun start(authentified: Boolean = false): HybridActivity {
        val activity = launch().get()
        // The token chosen here decides the header of the sync post: "x-anonymous-token" for the
        // anonymous one and "x-user-token" once authentified.
        activity.bridge.tokenChange(JSONObject().put("token", if (authentified) "user-token-1" else "anon-token-1")
            .put("isAuthentified", authentified)
            .put("storeSelected", JSONObject().put("id", "google").put("label", "Google Play")).toString())
        return activity
    }

    /** Builds the store kit over [connector], as FidjiStoreKit.define does over the real one. */
    private fun HybridActivity.use(connector: PaidBillingConnector) {
        val payment = PaymentStore(application, connector)
        // The listener is set before the store kit is installed, so the purchase posted by
        // launchBillingFlow reaches this PaymentStore.
        connector.listener = payment
        FidjiStoreKit.instance = FidjiStoreKit(CheckStore(connector), payment, SyncHandler(), HistoryStore(connector), RestoreHandler())
    }

    /** Runs the main looper task by task until [done], keeping every script sent to the page. */
    private fun HybridActivity.pump(done: () -> Boolean = { false }): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        // All tests share a ten-second limit, counted from the start of this call.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The looper is drained task by task so that no script is lost: sentJs keeps only the
            // latest one.
            while (!looper.isIdle) {
                looper.runOneTask()
                val js = sentJs
                if (js != null && js !== last) sent += js.also { last = it }
            }
            // done() is evaluated again, so a timeout returns false unless the condition has just
            // become true. With the default condition, pump always runs the whole ten seconds.
            if (done() || System.currentTimeMillis() > end) return done()
            // The pause lets background work, such as stub HTTP calls, post new tasks to the main
            // looper.
            Thread.sleep(20)
        }
    }

    /** What the page's [callback] received, in order. */
    private fun received(callback: String): List<JSONObject> = sent.filter { it.startsWith("window.$callback.") }
        .map { JSONObject(it.substringAfter("componentFn('").substringBeforeLast("');});").replace("@_#_@", "'")) }

    /**
     * optString returns "" for a missing key, so the elvis falls back to the top level only when
     * there is no "price" object.
     */
    private fun valueOf(callback: String, key: String): String? =
        received(callback).lastOrNull()?.let { it.optJSONObject("price")?.optString(key) ?: it.optString(key) }

    private fun HybridActivity.awaitValue(callback: String, key: String): String? {
        // An empty value is the echo's and "..." is not final either, so the wait goes on until
        // another value arrives or the time runs out.
        pump { valueOf(callback, key).let { it != null && it != "" && it != "..." } }
        return valueOf(callback, key)
    }

    /**
     * This throws when no toast has been shown yet.
     */
    private val toastText: String
        get() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()

    /**
     * ProductDetails is built from its JSON through a non-public constructor. Only formattedPrice
     * varies, and it is the only field the tests check.
     */
    private fun details(id: String, price: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
            .newInstance(JSONObject().put("productId", id).put("type", "inapp").put("title", id).put("name", id)
                .put("description", id).put("oneTimePurchaseOfferDetails", JSONObject().put("formattedPrice", price)
                    .put("priceAmountMicros", 2_990_000).put("priceCurrencyCode", "EUR")).toString())

    /**
     * The offer type defaults to "unit_purchase", the one type shown to give a store price.
     */
    private fun issue(id: String, issue: Int, offer: Int, offerType: String = "unit_purchase") =
        JSONObject().put("issue_id", issue).put("price", JSONObject().put("google_product_id", id))
            .put("offers", JSONArray().put(JSONObject().put("type", offerType).put("offer_id", offer).put("restorable", true)))
            .toString()

    private fun record(id: String, token: String) =
        PurchaseHistoryRecord(JSONObject().put("productId", id).put("purchaseToken", token).put("purchaseTime", 1L).toString(), "signature")

    // Price check

    @Test
    fun priceCheckEchoesAtOnceThenGivesTheBillingError() {
        val activity = start()
        activity.bridge.completeWithRealPrice(issue("com.melrerix.issue40", 40, 500), "priceCb")
        activity.pump { received("priceCb").isNotEmpty() }
        // The echo comes at once, with an empty price_value, before the store answers.
        assertEquals("", received("priceCb").first().getJSONObject("price").optString("price_value"))
        val value = activity.awaitValue("priceCb", "price_value")!!
        // The real billing client answers with an error code appended to the prefix, which is
        // checked to be non-empty.
        assertTrue(value, value.startsWith("Billing API code : ") && value.length > "Billing API code : ".length)
    }

    @Test
    fun priceCheckGivesTheStorePriceOrInvalid() {
        val activity = start()
        activity.use(PaidBillingConnector(listOf(details("com.melrerix.issue42", "2,99 €"))))
        activity.bridge.completeWithRealPrice(issue("com.melrerix.issue42", 42, 500), "priceCb")
        assertEquals("2,99 €", activity.awaitValue("priceCb", "price_value"))
        // A product that the connector does not know gets "invalide" instead of a price.
        activity.bridge.completeWithRealPrice(issue("com.melrerix.unknown", 41, 500), "otherCb")
        assertEquals("invalide", activity.awaitValue("otherCb", "price_value"))
    }

    @Test
    fun priceRequestWithoutPriceOrIdGetsOnlyTheEcho() {
        val activity = start()
        activity.bridge.completeWithRealPrice("""{"issue_id": 46}""", "noPrice")
        activity.bridge.completeWithRealPrice("""{"price": {"google_product_id": "com.melrerix.issue46"}}""", "noId")
        // Neither request has a condition to wait for, so pump waits its full ten seconds before
        // the checks.
        activity.pump()
        assertEquals(listOf(46), received("noPrice").map { it.getInt("issue_id") })
        assertEquals(1, received("noId").size)
        assertEquals("", valueOf("noId", "price_value"))
    }

    @Test
    fun priceOfAnOfferOfUnknownTypeGivesItsMessage() {
        val activity = start()
        // A "subscription" offer gets the message "Product type must not be unknown" in place of a
        // price.
        activity.bridge.completeWithRealPrice(issue("com.melrerix.issue45", 45, 520, offerType = "subscription"), "priceCb")
        assertEquals("Product type must not be unknown", activity.awaitValue("priceCb", "price_value"))
    }

    // Purchase

    @Test
    fun purchaseWithUnavailableBillingGivesTheErrorAndAToast() {
        val activity = start()
        activity.bridge.purchaseWithOffer(issue("com.melrerix.issue47", 47, 501), "buyCb")
        val value = activity.awaitValue("buyCb", "purchase_value")!!
        assertTrue(value, value.startsWith("Billing API code : "))
        // The toast repeats the error value behind "Erreur : ".
        assertEquals("Erreur : $value", toastText)
    }

    @Test
    fun purchaseIsAcknowledgedAndSyncedWithTheAnonymousToken() {
        StubServer.start()
        val activity = start()
        val connector = PaidBillingConnector(listOf(details("com.melrerix.issue43", "1,99 €")))
        activity.use(connector)
        activity.bridge.purchaseWithOffer(issue("com.melrerix.issue43", 43, 501), "buyCb")
        // A second purchase of the same product while the first is pending: only the echo.
        activity.bridge.purchaseWithOffer(issue("com.melrerix.issue43", 43, 501), "againCb")
        assertEquals("success", activity.awaitValue("buyCb", "purchase_value"))
        assertEquals(listOf("token-com.melrerix.issue43"), connector.acknowledged)
        val post = FidjiRoutes.received.single()
        // The sync post's path holds the store and the offer id. Offer 501 with issue 43 is
        // answered successfully here.
        assertEquals(listOf("385", "store", "google", "purchase", "google", "offer", "501"), post.parts)
        assertEquals("x-anonymous-token" to "anon-token-1", post.tokenHeader to post.token)
        assertEquals(43, post.body.getInt("issue_id"))
        assertEquals("com.melrerix.app", JSONObject(post.body.getString("receipt")).getString("packageName"))
        assertEquals(1, received("againCb").size)
    }

    @Test
    fun consumablePurchaseIsConsumedAndSyncedWithTheUserToken() {
        StubServer.start()
        val activity = start(authentified = true)
        val connector = PaidBillingConnector(listOf(details("com.melrerix.credits10", "0,99 €")))
        activity.use(connector)
        // With restorable false and no issue_id, the purchase is consumed rather than
        // acknowledged, and the post's issue_id is null.
        activity.bridge.purchaseWithOffer("""{"offer_id": 503, "restorable": false, "price": {"google_product_id": "com.melrerix.credits10"}}""", "buyCb")
        assertEquals("success", activity.awaitValue("buyCb", "purchase_value"))
        assertEquals(listOf("token-com.melrerix.credits10"), connector.consumed)
        assertEquals(emptyList<String>(), connector.acknowledged)
        assertEquals("x-user-token", FidjiRoutes.received.single().tokenHeader)
        assertTrue(FidjiRoutes.received.single().body.isNull("issue_id"))
    }

    @Test
    fun syncRefusedWith403FallsBackToRestore() {
        StubServer.start()
        val activity = start()
        activity.use(PaidBillingConnector(listOf(details("com.melrerix.issue44", "1,99 €"))))
        // Offer 502 draws a 403 from the sync route. A restore post then follows, and the page
        // still gets "success".
        activity.bridge.purchaseWithOffer(issue("com.melrerix.issue44", 44, 502), "buyCb")
        assertEquals("success", activity.awaitValue("buyCb", "purchase_value"))
        assertEquals(listOf("store", "restore"), FidjiRoutes.received.map { it.parts[1] })
        assertEquals("unit_purchase", FidjiRoutes.received[1].body.getString("product_type"))
    }

    @Test
    fun syncErrorFromTheServiceGivesItsMessageAndAToast() {
        StubServer.start()
        val activity = start()
        activity.use(PaidBillingConnector(listOf(details("com.melrerix.issue48", "1,99 €"))))
        activity.bridge.purchaseWithOffer(issue("com.melrerix.issue48", 48, 501), "buyCb")
        // For issue 48 and offer 501, the service's error message becomes the purchase_value.
        assertEquals("Receipt does not match offer 501", activity.awaitValue("buyCb", "purchase_value"))
        assertEquals("Erreur : Receipt does not match offer 501", toastText)
    }

    @Test
    fun cancelledFlowGivesCancelled() {
        val activity = start()
        activity.use(PaidBillingConnector(listOf(details("com.melrerix.issue49", "1,99 €")), BillingResponseCode.USER_CANCELED))
        activity.bridge.purchaseWithOffer(issue("com.melrerix.issue49", 49, 501), "buyCb")
        assertEquals("cancelled", activity.awaitValue("buyCb", "purchase_value"))
        // A cancelled flow posts nothing to the service.
        assertTrue(FidjiRoutes.received.isEmpty())
    }

    // Restore

    @Test
    fun restorePostsEachHistoryReceiptAndIgnoresAPendingRepeat() {
        StubServer.start()
        val activity = start()
        activity.use(PaidBillingConnector(history = mapOf(
            "inapp" to listOf(record("com.melrerix.issue43", "token-r43")),
            "subs" to listOf(record("com.melrerix.sub.month", "token-rsub")))))
        // The second restore, started while the first is pending, gets no callback at all, not
        // even an echo.
        activity.bridge.restorePurchased("{}", "restoreCb")
        activity.bridge.restorePurchased("{}", "againCb")
        assertEquals("success", activity.awaitValue("restoreCb", "restore_value"))
        // One post is made per history receipt, in-app receipts before subscriptions, each with
        // its product type.
        assertEquals(listOf("unit_purchase", "subscription"), FidjiRoutes.received.map { it.body.getString("product_type") })
        assertEquals(listOf("token-r43", "token-rsub"), FidjiRoutes.received.map { JSONObject(it.body.getString("receipt")).getString("purchaseToken") })
        assertEquals(activity.getString(R.string.restorationSuccess), toastText)
        assertTrue(received("againCb").isEmpty())
    }

    @Test
    fun restoreErrorFromTheServiceGivesItsText() {
        StubServer.start()
        val activity = start()
        // This token makes the restore route answer "Purchase revoked", which the page receives
        // and which shows the failure toast.
        activity.use(PaidBillingConnector(history = mapOf("inapp" to listOf(record("com.melrerix.issue43", "token-revoked")))))
        activity.bridge.restorePurchased("{}", "restoreCb")
        assertEquals("Purchase revoked", activity.awaitValue("restoreCb", "restore_value"))
        assertEquals(activity.getString(R.string.restorationFailure), toastText)
    }
}
