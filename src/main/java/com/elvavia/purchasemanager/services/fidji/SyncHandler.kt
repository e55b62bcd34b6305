/*
 * Synchronises one Google purchase with the service and reports progress and outcome through the
 * product's purchaseCallback. The Product overload checks for sync parameters and a receipt, emits
 * Progress, and calls the SyncParam overload. That overload posts the receipt to
 * store/{store}/purchase/google/offer/{offer}. An HTTP 403 from that post triggers a second
 * request to the "restore" endpoint for the same receipt, and that request's outcome then decides
 * between Success and Error.
 */
package com.elvavia.purchasemanager.services.fidji

import com.elvavia.purchasemanager.ProductManager
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.SyncParam

open class SyncHandler : FidjiWebServiceHandler() {

    internal fun syncPurchase(product: Product) {
        val syncParam = product.syncParam
        if (syncParam == null) {
            triggerSyncCallback(
                product,
                ProductResult.Error(
                    product,
                    ProductException.Internal(
                        ProductErrorCode.UNKNOWN_ERROR,
                        "no information for synchro!"
                    )
                )
            )
            return
        }
        val receipt = product.receipt
        if (receipt == null) {
            triggerSyncCallback(
                product,
                ProductResult.Error(
                    product,
                    ProductException.Internal(
                        ProductErrorCode.UNKNOWN_ERROR,
                        "no purchase receipt for synchro!"
                    )
                )
            )
            return
        }
        // Progress is emitted only after both checks pass. The earlier failures skip it and report
        // Error directly.
        triggerSyncCallback(product, ProductResult.Progress(product))
        syncPurchase(syncParam, receipt)
    }

    internal fun syncPurchase(param: SyncParam, receipt: String) {
        // Results go to the callback of the product returned for param.id, not necessarily the
        // instance passed to the other overload.
        val product = ProductManager.getProduct(param.id)
        val pathPart: Array<String> = arrayOf(
            "store",
            param.store,
            "purchase",
            "google",
            "offer",
            param.offer
        )

        val callback : (ProductException?) -> Unit = { error ->
            if (error == null) {
                triggerSyncCallback(
                    product,
                    ProductResult.Success(product)
                )
            } else if (error.code == ProductErrorCode.HTTP_ERROR && error.apiCode == 403) { // on HTTP 403, fall back to a restore
                restorePurchase(product, receipt)
            } else {
                triggerSyncCallback(
                    product,
                    ProductResult.Error(product, error)
                )
            }
        }
        send(pathPart, purchaseJson(receipt, param.issue), callback)
    }

    private fun restorePurchase(product: Product, receipt: String) {
        try {
            // restoreJson throws for unsupported product types, and the catch below reports that
            // as Error without sending anything.
            val body = restoreJson(receipt, product.type)
            val callback: (ProductException?) -> Unit = { error ->
                if (error == null) {
                    triggerSyncCallback(product, ProductResult.Success(product))
                } else {
                    triggerSyncCallback(product, ProductResult.Error(product, error))
                }
            }
            send(arrayOf("restore"), body, callback)
        } catch (e: ProductException) {
            triggerSyncCallback(product, ProductResult.Error(product, e))
        }
    }


    protected open fun triggerSyncCallback(
        product: Product,
        result: ProductResult
    ) {
        // When the product has no purchaseCallback, the result is dropped silently.
        product.purchaseCallback?.invoke(result)
    }
}
