/*
 * Runs one Google Play Billing purchase at a time, from the feature check through the billing flow
 * to acknowledging or consuming the result, and reports each outcome through the product's
 * purchaseCallback. currentProductId is the shared state: purchase sets it before connecting, each
 * asynchronous callback looks the product up again by that id through ProductManager, and
 * triggerPurchaseCallback clears it, which frees the store for the next purchase. An "already
 * owned" response falls back to the purchase history, and both paths then meet in
 * acknowledgePurchase. Most steps are open or protected, so subclasses can replace them.
 */
package com.elvavia.purchasemanager.services.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.elvavia.purchasemanager.BillingConnector
import com.elvavia.purchasemanager.ProductManager
import com.elvavia.purchasemanager.exceptions.FidjiStoreKitException
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.ProductType
import com.elvavia.purchasemanager.utils.nonNullMessage

/**
 * The store registers itself with the connector as the purchases-updated listener during
 * construction, so billing results arrive in onPurchasesUpdated.
 */
open class PaymentStore (context: Context, internal var connector: BillingConnector) : PurchasesUpdatedListener {
    /**
     * A non-null value means a purchase is in flight. Callbacks that find it null return without
     * reporting anything, and only triggerPurchaseCallback resets it.
     */
    internal var currentProductId: String? = null

    init {
        connector.init(context, this)
    }

    internal open fun purchase(product : Product, activity: Activity?){

        // While another purchase runs, a different product gets an OTHER_PURCHASE_PENDING error.
        // The same product returns silently and leaves the running flow to report, and
        // currentProductId stays unchanged in both cases.
        currentProductId?.run {
            if (this != product.id) {
                product.purchaseCallback?.invoke(ProductResult.Error(product, ProductException.Internal(ProductErrorCode.OTHER_PURCHASE_PENDING, "Already purchasing $currentProductId")))
            }
            return
        }
        product.purchaseCallback?.invoke(ProductResult.Progress(product))

        // supportResult is assigned only in the subscription branch. Reading it below is still
        // sound, because billingError can be non-OK only after that branch ran.
        lateinit var supportResult: BillingResult
        val billingError =
            if (product.type == ProductType.SUBSCRIPTION) {
                supportResult = connector.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                supportResult.responseCode
            } else {
                // In-App Products support in-app purchases
                BillingClient.BillingResponseCode.OK
            }

        // This error bypasses triggerPurchaseCallback, since currentProductId has not been set yet
        // and there is nothing to clear.
        if (billingError != BillingClient.BillingResponseCode.OK) {
            product.purchaseCallback?.invoke(ProductResult.Error(product, ProductException.Google(ProductErrorCode.API_ERROR, "Device does not support ${product.type.billingType} transactions.\nBilling API error : ${supportResult.debugMessage}", billingError)))
            return
        }

        // The id is set before connecting so that the asynchronous callbacks can find the product.
        // From here on, every outcome must go through triggerPurchaseCallback so the id gets
        // cleared.
        currentProductId = product.id
        connector.checkConnection {
            if (it.responseCode == BillingClient.BillingResponseCode.OK) {
                // ok, query purchases
                queryPurchase(product, activity)
            } else {
                triggerPurchaseCallback(product, ProductResult.Error(product, ProductException.Google(ProductErrorCode.API_ERROR, "Billing API error : ${it.debugMessage}", it.responseCode)))
            }
        }
    }

    /**
     * Any throwable from launching the flow ends the purchase with UNKNOWN_ERROR, under a message
     * about a null activity, and frees the store.
     */
    protected open fun queryPurchase(product: Product, activity: Activity?){
        try {
            connector.launchBillingFlow(activity, product)
        } catch (_: Throwable){
            triggerPurchaseCallback(product, ProductResult.Error(product, ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "Activity must not be null")))
        }
    }

    /**
     * The acknowledge callback carries no token, so handleAcknowledgeResult skips the token
     * comparison. The consume callback below passes its token so it can be checked.
     */
    private val onAcknowledgeResult: (BillingResult) -> Unit = { billingResult ->
        handleAcknowledgeResult(billingResult, null, false)
    }
    private val onConsumeResult: (BillingResult, String?) -> Unit = { result, purchaseToken ->
        handleAcknowledgeResult(result, purchaseToken, true)
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        var exception: ProductException? = null
        // The update is ignored when no purchase is pending or when ProductManager cannot resolve
        // the id.
        val currentProduct = currentProductId?.let { ProductManager.getProduct(it) } ?: return
        try {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Only a list of exactly one purchase whose first product id matches is
                    // accepted. For example, two purchases, or one for another id, give "Purchase
                    // not found". On a match, the outcome is reported later by acknowledgePurchase
                    // or by its asynchronous callbacks.
                    if (purchases != null && purchases.size == 1 && purchases[0].products[0] == currentProductId) {
                        acknowledgePurchase(currentProduct, purchases[0])
                    } else {
                        exception = ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Purchase not found" )
                    }
                }
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    // Handle an error caused by a user trying to subscribe to a product
                    // that's already subscribed.
                    // Query existing purchases and determine why this occurred
                    restoreCurrentPurchase(currentProduct.type)
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    triggerPurchaseCallback(currentProduct, ProductResult.Cancelled(currentProduct))
                    // Returning skips the shared error report below; triggerPurchaseCallback has
                    // already cleared the pending id.
                    return
                }
                else -> {
                    exception = ProductException.Google(ProductErrorCode.API_ERROR, "Billing API code : ${billingResult.debugMessage}", billingResult.responseCode)
                }
            }
        } catch (e: Throwable){
            // Any throwable, including one from acknowledgePurchase or restoreCurrentPurchase,
            // drops the stored purchase and ends the flow with UNKNOWN_ERROR.
            e.printStackTrace()
            currentProduct.purchase = null
            exception = ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, e.nonNullMessage)
        }

        exception?.run {
            triggerPurchaseCallback(currentProduct, ProductResult.Error(currentProduct, this))
        }
    }

    protected open fun restoreCurrentPurchase(type: ProductType){
        // The !! throws when the type has no billing type. Called from onPurchasesUpdated, that
        // exception lands in its catch.
        connector.queryPurchaseHistoryAsync(type.billingType!!, ::onPurchaseHistory)
    }

    protected fun onPurchaseHistory(billingResult: BillingResult, purchaseList: List<PurchaseHistoryRecord>?) {
        val currentProduct = currentProductId?.let { ProductManager.getProduct(it) } ?: return
        var exception: ProductException? = null
        try {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The first history record whose first product id matches is used. A null list or
                // no match is reported as BAD_RESPONSE_ERROR.
                purchaseList?.firstOrNull { it.products[0] == currentProductId }?.run {
                    acknowledgePurchase(currentProduct, this)
                } ?: run {
                    exception = ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Product deemed as \"already owned\", but not mentioned in purchase history")
                }
            } else {
                exception = ProductException.Google(ProductErrorCode.API_ERROR, "[In-Purchase Restore] Billing API error : ${billingResult.debugMessage}", billingResult.responseCode)
            }
        } catch (e: Throwable){
            e.printStackTrace()
            currentProduct.purchase = null
            exception = ProductException.Google(ProductErrorCode.UNKNOWN_ERROR, e.nonNullMessage, billingResult.responseCode )
        }
        exception?.run {
            triggerPurchaseCallback(currentProduct, ProductResult.Error(currentProduct, this))
        }
    }

    @Throws(FidjiStoreKitException::class)
    protected open fun acknowledgePurchase(currentProduct: Product, purchase: Any){
        if (applyPurchase(currentProduct, purchase)) {
            if (needAcknowledgement(currentProduct)) {
                // Consumable items are consumed, and every other type is acknowledged, each with
                // the product's purchaseToken. The !! throws into the caller's catch if no token
                // is available.
                if (currentProduct.type == ProductType.CONSUMABLE_ITEM) {
                    val consumeParams =
                        ConsumeParams.newBuilder()
                            .setPurchaseToken(currentProduct.purchaseToken!!)
                            .build()

                    connector.consumeAsync(consumeParams, onConsumeResult)
                } else {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(currentProduct.purchaseToken!!)
                            .build()
                    connector.acknowledgePurchase(acknowledgePurchaseParams, onAcknowledgeResult)
                }
            } else {
                // When no acknowledgement is needed, success is reported at once and the pending
                // id is cleared.
                triggerPurchaseCallback(currentProduct, ProductResult.Success(currentProduct))
            }
        } else {
            // A rejected purchase is removed from the product before the error is reported.
            currentProduct.purchase = null
            triggerPurchaseCallback(currentProduct, ProductResult.Error(currentProduct, ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Invalid purchase state")))
        }

    }

    @Throws(FidjiStoreKitException::class)
    protected open fun needAcknowledgement(currentProduct: Product): Boolean {
        return currentProduct.needAcknowledgement()
    }

    /**
     * A Purchase is stored only in the PURCHASED state, so a pending one returns false and becomes
     * "Invalid purchase state". A PurchaseHistoryRecord is stored without a state check, and any
     * other object is rejected.
     */
    protected open fun applyPurchase(currentProduct : Product, purchase : Any) : Boolean {
        if (purchase is Purchase) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                currentProduct.purchase = purchase
            } else {
                //TODO: pending ?
                return false
            }
        } else if (purchase is PurchaseHistoryRecord) {
            currentProduct.purchase = purchase
        } else {
            return false
        }
        return true
    }

    /**
     * On an OK result, a consume additionally requires the returned token to equal the product's
     * current token, or it fails as "Bad purchase token". An acknowledge with OK always succeeds.
     */
    private fun handleAcknowledgeResult(billingResult: BillingResult, purchaseToken: String?, modeConsume : Boolean) {
        val currentProduct = currentProductId?.let { ProductManager.getProduct(it) } ?: return
        var exception: ProductException? = null
        try {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (modeConsume) {
                    if(currentProduct.purchaseToken != purchaseToken) {
                        exception = ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Bad purchase token")
                    }

                }

            } else {
                exception = ProductException.Google(ProductErrorCode.API_ERROR, if (modeConsume) "Could not consume purchase" else "Could not acknowledge purchase", billingResult.responseCode)
            }
        } catch (e: Throwable){
            e.printStackTrace()
            exception = ProductException.Google(ProductErrorCode.UNKNOWN_ERROR, e.nonNullMessage, billingResult.responseCode)
        }


        // Every path ends the purchase here: Error if any exception was recorded, otherwise
        // Success.
        triggerPurchaseCallback(currentProduct, exception?.let {
            ProductResult.Error(currentProduct, it)
        } ?: ProductResult.Success(currentProduct))
    }

    /**
     * The callback runs before the id is cleared. A purchase started from inside the callback for
     * another product therefore still sees the old id and gets OTHER_PURCHASE_PENDING.
     */
    protected open fun triggerPurchaseCallback(product: Product, result: ProductResult) {
        product.purchaseCallback?.invoke(result)
        currentProductId = null
    }
}
