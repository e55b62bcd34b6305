/*
 * Coordinates product checks, purchases and purchase restores across a shared billing connector, a
 * FIDJI sync handler and a restore handler. The companion object holds the single instance, the
 * current setting, a main-looper Handler and the package name, and define must run before check,
 * purchase or restorePurchases, or default() throws. Results from the store services come back
 * through callbacks stored on each Product, and the companion's redirect lambdas wrap them: they
 * log, clear per-product state on final outcomes and post the public callbacks on the main thread.
 * A successful payment is chained into a FIDJI sync before purchaseCallback sees success, and a
 * restore walks in-app history, subscription history and then FIDJI sync over one shared product
 * list.
 */
package com.elvavia.purchasemanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.elvavia.logger.Logger
import com.elvavia.purchasemanager.exceptions.FidjiStoreKitException
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.FidjiSetting
import com.elvavia.purchasemanager.models.GoogleProductType
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.ProductType
import com.elvavia.purchasemanager.models.RestoreParam
import com.elvavia.purchasemanager.models.RestoreStep
import com.elvavia.purchasemanager.models.SyncParam
import com.elvavia.purchasemanager.services.fidji.RestoreHandler
import com.elvavia.purchasemanager.services.fidji.SyncHandler
import com.elvavia.purchasemanager.services.google.CheckStore
import com.elvavia.purchasemanager.services.google.HistoryStore
import com.elvavia.purchasemanager.services.google.PaymentStore
import com.elvavia.purchasemanager.utils.ContextType
import com.elvavia.purchasemanager.utils.context

/**
 * Class usefull to manage purchase with FIDJI registration.
 *
 * First of all, you should define a [FidjiSetting] object.
 * After this, call the function [define] with the setting variable created.
 *
 * Once done, call [check] with:
 * - the ProductId
 * - the type of product
 *
 * If success, [StoreProduct] can be checked from [ProductManager] with the [ProductId]
 *
 * You can update your UI [FidjiStoreKit.checkCallback]
 *
 * Call purchase with:
 * - the ProductId
 * - the type of product
 *
 * To receive the result of purchase, you should define the function purchaseCallback (static) like that
 * [FidjiStoreKit.purchaseCallback]
 *
 * To restore purchases, call [FidjiStoreKit.restorePurchases]
 * Callback [FidjiStoreKit.restoreCallback] will be call for every RESTORED products to add on this callback to get informations.
 */
class FidjiStoreKit internal constructor(
    internal val checkStore: CheckStore,
    internal val paymentStore: PaymentStore,
    internal val syncHandler: SyncHandler,
    internal val historyStore: HistoryStore,
    internal val restoreHandler: RestoreHandler
    ){

    /**
     * A product whose storeProduct is already set gets Success at once with no store call;
     * otherwise its type and callback are stored on the product so that checkStore can report back
     * through product.checkCallback.
     */
    internal fun check(productId: String, type: ProductType, callback: (ProductResult) -> Unit){
        if (type == ProductType.UNKNOWN) {
            throw ProductException.Internal(
                ProductErrorCode.UNDEFINE_PRODUCT_TYPE, "Product type must not be unknown"
            )
        }
        val product = ProductManager.getProduct(productId)
        if(product.storeProduct != null)
            callback.invoke(ProductResult.Success(product))
        else {
            product.type = type
            product.checkCallback = callback
            checkStore.check(product)
        }
    }

    /**
     * The product type, setting and store are all validated before any product state changes, so a
     * thrown exception leaves the product untouched.
     */
    internal fun purchase(productId: String, type: ProductType, offer: String, issue: String?, activity: Activity?) {
        if (type == ProductType.UNKNOWN) {
            throw ProductException.Internal(
                ProductErrorCode.UNDEFINE_PRODUCT_TYPE, "Product type must not be unknown"
            )
        }
        val currentSetting: FidjiSetting = setting
            ?: throw FidjiStoreKitException("Undefine setting")
        val store: String = currentSetting.store
            ?: throw FidjiStoreKitException("Undefine store in setting")

        val product = ProductManager.getProduct(productId)
        product.type = type
        // Installing the redirect before payment means every paymentStore result passes through
        // purchaseCallbackRedirect, which starts the FIDJI sync on success.
        product.purchaseCallback = purchaseCallbackRedirect
        // syncParam carries the offer, store and issue that the FIDJI sync needs; it stays set
        // until the purchase or its sync ends with Success or Error.
        product.syncParam = SyncParam(productId, offer, store, issue, type)
        if(product.storeProduct == null) {
            // This check passes its own lambda instead of checkCallbackRedirect, so the public
            // checkCallback is not called. Progress is forwarded, Success goes on to payment, and
            // any other result is forwarded and ends the purchase by clearing the callback.
            check(productId, type) { result ->
                if (result is ProductResult.Progress)
                    product.purchaseCallback?.invoke(result)
                else if(result is ProductResult.Success)
                    paymentStore.purchase(product, activity)
                else {
                    product.purchaseCallback?.invoke(result)
                    product.purchaseCallback = null
                }
            }
        }
        else
            paymentStore.purchase(product, activity)
    }

    /**
     * The redirect is replaced here so that sync results reach the public purchaseCallback as the
     * final purchase outcome.
     */
    internal fun syncPurchase(product: Product) {
        product.purchaseCallback = syncCallbackRedirect
        syncHandler.syncPurchase(product)
    }

    /**
     * The chain starts with in-app history and an empty mutable list that every later step
     * receives and fills.
     */
    internal fun restorePurchases() {
        restorePurchaseNextStep(
            RestoreParam(mutableListOf(), RestoreStep.GET_HISTORY_INAPP_ITEM, restoreCompletion)
        )
    }

    /**
     * Each RestoreParam carries this completion. A RestoreProgress is forwarded and then advances
     * the chain one step, Restored and ErrorRestore are forwarded and end it, and any other result
     * is dropped.
     */
    private val restoreCompletion: (ProductResult) -> Unit = { restoreResult: ProductResult ->
        when(restoreResult) {
            is ProductResult.RestoreProgress -> {
                restoreCallbackRedirect.invoke(restoreResult)
                restorePurchaseNextStep(nextRestoreParamFor(restoreResult.restore))
            }
            is ProductResult.Restored -> {
                restoreCallbackRedirect.invoke(restoreResult)
            }
            is ProductResult.ErrorRestore -> {
                restoreCallbackRedirect.invoke(restoreResult)
            }
            else -> {
            }
        }
    }

    /**
     * Steps advance from in-app history to subscription history to FIDJI sync, and each new param
     * reuses the same products list. SYNCHRO_FIDJI maps onto itself, so a RestoreProgress reported
     * from the sync step starts the sync step again.
     */
    private fun nextRestoreParamFor(previousParam: RestoreParam): RestoreParam {
        return when (previousParam.step) {
            RestoreStep.GET_HISTORY_INAPP_ITEM -> {
                RestoreParam(previousParam.products, RestoreStep.GET_HISTORY_SUBSCRIPTION, restoreCompletion)
            }
            RestoreStep.GET_HISTORY_SUBSCRIPTION -> {
                RestoreParam(previousParam.products, RestoreStep.SYNCHRO_FIDJI, restoreCompletion)
            }
            RestoreStep.SYNCHRO_FIDJI -> {
                RestoreParam(previousParam.products, RestoreStep.SYNCHRO_FIDJI, restoreCompletion)
            }
        }
    }

    private fun restorePurchaseNextStep(next: RestoreParam) {
        when (next.step) {
            RestoreStep.GET_HISTORY_INAPP_ITEM -> {
                historyStore.getHistory(GoogleProductType.INAPP_ITEM, next)
            }
            RestoreStep.GET_HISTORY_SUBSCRIPTION -> {
                historyStore.getHistory(GoogleProductType.SUBSCRIPTION, next)
            }
            RestoreStep.SYNCHRO_FIDJI -> {
                restoreHandler.restorePurchases(next)
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * These fields are shared by every caller and are written by define or defineSetting.
         */
        internal var instance: FidjiStoreKit? = null
        internal var setting: FidjiSetting? = null
        internal var mainHandler: Handler? = null
        internal var packageName: String? = null

        /**
         * This block is called when CheckStore is done
         */
        var checkCallback:  ((ProductResult) -> Unit)? = null

        /**
         * This block is called when Purchase is done
         */
        var purchaseCallback:  ((ProductResult) -> Unit)? = null
        /**
         * Success is not posted to the public callback here; the sync started for it reports later
         * through syncCallbackRedirect. This block runs on whatever thread delivers the result,
         * and only the public callback invocation is posted.
         */
        private val purchaseCallbackRedirect: (ProductResult) -> Unit = { purchaseResult: ProductResult ->
            Logger.context(purchaseResult, ContextType.PurchaseStore)
            when(purchaseResult){
                is ProductResult.Success -> {
                    // Synchronize the purchase with Fidji
                    default().syncPurchase(purchaseResult.product)
                }
                is ProductResult.Error -> {
                    // Clearing both fields after an error lets a later purchase of the same
                    // product start with fresh state.
                    purchaseResult.product.syncParam = null
                    purchaseResult.product.purchaseCallback = null
                    // mainHandler is set only by define, so any result arriving before define has
                    // run fails here with a NullPointerException.
                    mainHandler!!.post {
                        purchaseCallback?.invoke(purchaseResult)
                    }
                }
                else -> {
                    mainHandler!!.post {
                        purchaseCallback?.invoke(purchaseResult)
                    }
                }
            }
        }

        /**
         * This block is called for every restore product
         */
        var restoreCallback:  ((ProductResult) -> Unit)? = null
        /**
         * Every restore result, progress included, is posted unchanged to the main thread.
         */
        private val restoreCallbackRedirect: (ProductResult) -> Unit = { restoreResults ->
            mainHandler!!.post {
                Logger.context(restoreResults, ContextType.Restore)
                restoreCallback?.invoke(restoreResults)
            }
        }

        private val checkCallbackRedirect: (ProductResult) -> Unit = { result ->
            mainHandler!!.post {
                Logger.context(result, ContextType.Checking)
                // Only Success and Error count as final and clear the product's checkCallback;
                // progress results keep it, so checkStore can keep reporting.
                when (result) {
                    is ProductResult.Success -> {
                        result.product.checkCallback = null
                    }
                    is ProductResult.Error -> {
                        result.product.checkCallback = null
                    }
                    else -> {
                    }
                }
                checkCallback?.invoke(result)
            }
        }

        /**
         * This block is called when SynchroFidji store is done
         */
        private val syncCallbackRedirect: (ProductResult) -> Unit = { purchaseResult: ProductResult ->
            mainHandler!!.post {
                Logger.context(purchaseResult, ContextType.PurchaseSynchro)
                // Success and Error from the sync both close the purchase, and any other result is
                // posted without clearing state.
                if (purchaseResult is ProductResult.Success) {
                    purchaseResult.product.syncParam = null
                    purchaseResult.product.purchaseCallback = null
                } else if (purchaseResult is ProductResult.Error) {
                    purchaseResult.product.syncParam = null
                    purchaseResult.product.purchaseCallback = null
                }
                purchaseCallback?.invoke(purchaseResult)
            }
        }

        /**
         * This function define the setting to be use in all FidjiLabs-Purchase-Manager
         *
         * @param setting this object contains all settings for FIDJI and PlayStore
         */
        fun define(context: Context, setting: FidjiSetting) {
            // The instance and its services are created only once, so later calls keep the first
            // context's PaymentStore; the setting, however, is replaced on every call.
            if (instance == null) {
                // One connector is shared by the check, payment and history stores.
                val connector = BillingConnector()
                instance = FidjiStoreKit(
                    CheckStore(connector),
                    PaymentStore(context, connector),
                    SyncHandler(),
                    HistoryStore(connector),
                    RestoreHandler()
                )
            }
            this.setting = setting
            // The Handler and package name keep the values taken from the first context passed in.
            if (mainHandler == null) {
                mainHandler = Handler(context.mainLooper)
            }
            if (packageName == null) {
                packageName = context.packageName
            }
        }

        /**
         * Only the setting is replaced here; it does not create the instance, so default() still
         * throws if define has never run.
         */
        fun defineSetting(setting: FidjiSetting) {
            this.setting = setting
        }

        internal fun default(): FidjiStoreKit {
            return instance ?: throw FidjiStoreKitException("FidjiStoreKit not set. Please call init() first.")
        }

        fun check(productId: String, type: ProductType) {
            // Public check results always go through checkCallbackRedirect, which delivers them on
            // the main thread.
            default().check(productId, type, checkCallbackRedirect)
        }

        fun purchase(productId: String, type: ProductType, offer: String, issue: String?, activity: Activity) {
            // Here the activity is non-null, while the internal purchase also accepts null.
            default().purchase(productId, type, offer, issue, activity)
        }

        fun restorePurchases() {
            default().restorePurchases()
        }
    }
}
