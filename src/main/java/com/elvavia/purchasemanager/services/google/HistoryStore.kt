/*
 * Fetches purchase history through the BillingConnector, turns each record into a product added to
 * the caller's RestoreParam, and then reports once through its completion. Only one request runs
 * at a time: getHistory stores the RestoreParam, and finishHistory clears it before calling
 * completion. The connection error path and the query result path both end in finishHistory.
 * queryHistory is the override point, and its result goes to onPurchaseHistory.
 */
package com.elvavia.purchasemanager.services.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import com.elvavia.purchasemanager.BillingConnector
import com.elvavia.purchasemanager.ProductManager
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.GoogleProductType
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.RestoreParam

internal open class HistoryStore(internal val connector: BillingConnector) {
    /**
     * Non-null while a history request is running, so it also serves as the busy flag.
     */
    private var restoreParam: RestoreParam? = null

    /**
     * Checks the BillingConnector connection, then queries the purchase history of the given type.
     * The found products are added to `restoreParam.products` and `restoreParam.completion` is called.
     *
     * Ignored while another history request is running.
     * @param type : The Google product type to query
     * @param restoreParam : Receives the restored products and the completion
     */
    internal open fun getHistory(type: GoogleProductType, restoreParam: RestoreParam) {
        // A second call during a running request is dropped, and its completion is never called.
        if (this.restoreParam != null) return

        this.restoreParam = restoreParam

        connector.checkConnection { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                queryHistory(type)
            } else {
                val exception = ProductException.Google(
                    ProductErrorCode.API_ERROR,
                    "Billing API error : ${result.debugMessage}",
                    result.responseCode
                )
                finishHistory(exception)
            }
        }
    }

    protected open fun queryHistory(type: GoogleProductType) {
        connector.queryPurchaseHistoryAsync(type.billingType) { billingResult, purchaseList ->
            onPurchaseHistory(
                billingResult,
                purchaseList,
                type
            )
        }
    }

    protected fun onPurchaseHistory(billingResult: BillingResult, purchaseList: List<PurchaseHistoryRecord>?, type: GoogleProductType) {
        var error: ProductException? = null

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // A null list adds nothing but still reports progress. Only the first product id of
            // each record is used.
            purchaseList?.forEach { purchase ->
                val product = ProductManager.getProduct(purchase.products[0])
                // The type comes from the requested GoogleProductType, not from the record.
                product.type = type.immTypeForRestoration
                product.purchase = purchase
                restoreParam?.products?.add(product)
            }
        } else {
            error = ProductException.Google(
                ProductErrorCode.API_ERROR,
                "Billing API error : ${billingResult.debugMessage}",
                billingResult.responseCode
            )
        }
        // Called on both success and error, so the running request is always released.
        finishHistory(error)
    }

    private fun finishHistory(error: ProductException?) {
        // Returns without reporting when no request is active, so completion runs at most once per
        // accepted getHistory.
        val param = restoreParam ?: return

        // Cleared before completion, so the completion callback can start a new getHistory.
        restoreParam = null

        val result: ProductResult = if (error != null) ProductResult.ErrorRestore(error)
                                    else ProductResult.RestoreProgress(param)
        param.completion(result)
    }
}
