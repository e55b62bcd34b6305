/*
 * Wraps a Play Billing BillingClient. init must run before any other member, since client is
 * lateinit and every other member uses it. checkConnection queues callbacks while the client is
 * not ready and starts one connection attempt at a time; this class is the state listener, so
 * setup completion or disconnection runs and clears the queue. The remaining methods build request
 * parameters from Product models and forward the library's results to the caller's callbacks
 * without checking the connection themselves.
 */
package com.elvavia.purchasemanager

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.elvavia.purchasemanager.models.Product

open class BillingConnector : BillingClientStateListener {
    /**
     * True from startConnection until onBillingSetupFinished, so repeated checkConnection calls
     * while connecting do not start extra connection attempts.
     */
    private var checkingClient = false
    /**
     * Callbacks waiting for the connection result; each runs once and is then removed.
     */
    private val connectionCallbacks = arrayListOf<(BillingResult) -> Unit>()

    internal lateinit var client: BillingClient

    /**
     * Accessing this before init throws UninitializedPropertyAccessException.
     */
    internal val isConnected: Boolean
        get() = client.isReady

    internal fun init(context: Context, purchaseListener: PurchasesUpdatedListener) {
        // The application context is used, so the client does not hold on to the caller's
        // activity.
        client = BillingClient.newBuilder(context.applicationContext)
            .enablePendingPurchases()
            .setListener(purchaseListener)
            .build()
    }

    /**
     * Checks if the billing client is ready.
     *
     * @param callback The callback triggered after we retrieve a client, or immediately if it's already initialized.
     */
    internal open fun checkConnection(callback: ((BillingResult) -> Unit)? = null) {
        if (!client.isReady) {
            // Keep the callback for when the connection is ready
            callback?.let { connectionCallbacks.add(callback) }

            // If no request about the connection has been sent, send one
            if (!checkingClient) {
                checkingClient = true
                client.startConnection(this)
            }
        } else {
            callback?.let {
                // Response code 0 is BillingResponseCode.OK, so an already-ready client reports
                // success right away without contacting the service.
                val result =
                    BillingResult.newBuilder().setDebugMessage("Connected").setResponseCode(0)
                        .build()
                callback(result)
            }
        }
    }

    // Callbacks

    /**
     * Called when the connection started by checkConnection has been set up.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Reset before the callbacks run, so a later checkConnection can start a new attempt if
        // setup failed.
        checkingClient = false
        triggerCallbacks(billingResult)
    }

    /**
     * Called when connection with billingClient is lost
     */
    override fun onBillingServiceDisconnected() {
        // Response code -1 is BillingResponseCode.SERVICE_DISCONNECTED, giving queued callbacks a
        // failure result.
        val result =
            BillingResult.newBuilder().setDebugMessage("Service disconnected").setResponseCode(-1)
                .build()
        triggerCallbacks(result)
    }

    /**
     * Triggers the connection callbacks when result has been received
     */
    private fun triggerCallbacks(billingResult: BillingResult) {
        // Callbacks run in the order they were queued.
        connectionCallbacks.forEach {
            it(billingResult)
        }
        connectionCallbacks.clear()
    }

    internal open fun queryProductDetailsAsync(
        fidjiProductList: List<Product>,
        callback: (BillingResult, List<ProductDetails>) -> Unit
    ) {
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        // One builder is reused; each build() captures the id and type set just before it.
        val builder = QueryProductDetailsParams.Product.newBuilder()

        for (product in fidjiProductList) {
            // Products whose type has no billing type are skipped, e.g. three products with one
            // such type produce two query entries.
            val billingType = product.type.billingType ?: continue
            builder.setProductId(product.id)
            builder.setProductType(billingType)
            productList.add(builder.build())
        }

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            callback(
                billingResult,
                productDetailsList
            )
        }
    }

    internal open fun isFeatureSupported(skuType: String): BillingResult =
        client.isFeatureSupported(skuType)

    internal open fun launchBillingFlow(activity: Activity?, product: Product): BillingResult {
        if (activity == null) {
            // Fails fast with an explicit message instead of passing null to the library.
            throw NullPointerException("Activity must not be null")
        }
        val sku = product.storeProduct
            ?: throw NullPointerException("Store product must not be null")

        val productDetailsParamsList = mutableListOf<BillingFlowParams.ProductDetailsParams>()

        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(sku)

        // Only subscriptions carry offer details; in-app products have none and get no offer
        // token, while subscriptions use the first offer.
        val offerDetails = sku.subscriptionOfferDetails

        if (offerDetails != null && offerDetails.isNotEmpty()) {
            productDetailsParams.setOfferToken(offerDetails[0].offerToken)
        }

        productDetailsParamsList.add(productDetailsParams.build())

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        // Returns only the result of launching the flow; the purchase outcome arrives later
        // through the PurchasesUpdatedListener given to init.
        return client.launchBillingFlow(activity, flowParams)
    }

    /**
     * Consumes a purchase asynchronously.
     */
    internal open fun consumeAsync(
        queryParams: ConsumeParams,
        callback: (BillingResult, String) -> Unit
    ) {

        // The purchase token from the library is passed through so the caller can match the result
        // to its purchase.
        client.consumeAsync(queryParams) { billingResult, purchaseToken ->
            callback(billingResult, purchaseToken)
        }

    }

    /**
     * Acknowledges in-app purchases.
     */
    internal open fun acknowledgePurchase(
        queryParams: AcknowledgePurchaseParams,
        callback: (BillingResult) -> Unit
    ) {
        client.acknowledgePurchase(queryParams) { billingResult ->
            callback(billingResult)
        }
    }

    /**
     * Queries purchase history asynchronously.
     */
    internal open fun queryPurchaseHistoryAsync(
        skuType: String,
        callback: (BillingResult, List<PurchaseHistoryRecord>?) -> Unit
    ) {
        // The history list handed to the callback may be null, as the callback signature allows.
        val queryPurchaseHistoryParams =
            QueryPurchaseHistoryParams.newBuilder()
                .setProductType(skuType)
                .build()
        client.queryPurchaseHistoryAsync(queryPurchaseHistoryParams)
        { billingResult, historyRecordList -> callback(billingResult, historyRecordList) }
    }

}
