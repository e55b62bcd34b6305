/*
 * Restores a batch of purchases one receipt at a time against the "restore" endpoint and reports a
 * combined result. restorePurchases copies the products' receipts into restoreParam as a queue and
 * records their count. restoreNext removes one receipt and posts it, and its callback records any
 * error and calls restoreNext again until the queue is empty. RestoreParam carries the queue, the
 * count and the accumulated errors between requests, so requests run strictly in sequence and the
 * final result goes to completion through triggerRestoreCallback.
 */
package com.elvavia.purchasemanager.services.fidji

import com.elvavia.logger.Logger
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.RestoreParam
import com.elvavia.purchasemanager.utils.ContextType
import com.elvavia.purchasemanager.utils.context

open class RestoreHandler : FidjiWebServiceHandler() {

    /**
     * Launch a list of restore and pass the result to the callback
     */
    internal fun restorePurchases(restoreParam: RestoreParam) {
        if (restoreParam.products.isEmpty()) {
            triggerRestoreCallback(restoreParam, ProductResult.Restored(restoreParam.products))
            return
        }

        // Products without a receipt are skipped, so receiptsCount can be lower than
        // products.size.
        restoreParam.receipts = ArrayList(restoreParam.products.mapNotNull { it.receipt })
        restoreParam.receiptsCount = restoreParam.receipts!!.size

        restoreNext(restoreParam)
    }

    fun restoreNext(restoreParam: RestoreParam) {
        val callback: (ProductException?) -> Unit = { error ->
            if (error != null) {
                restoreParam.errors.add(error)
                Logger.context(ProductResult.ErrorRestore(error), ContextType.Restore)
            }
            restoreParam.receipts?.let { receipts ->
                if (receipts.size > 0) {
                    restoreNext(restoreParam)
                }
                else {
                    // With no errors, the result is Restored with all products. With one product
                    // and one error, that error is passed on unchanged. Otherwise a summary is
                    // built: 3 receipts with 2 failures gives "Out of 3 restorations, 2 failed".
                    if (restoreParam.errors.size == 0) {
                        triggerRestoreCallback(restoreParam, ProductResult.Restored(restoreParam.products))
                    } else if (restoreParam.errors.size == 1 && restoreParam.products.size == 1) {
                        triggerRestoreCallback(
                            restoreParam,
                            ProductResult.ErrorRestore(restoreParam.errors[0])
                        )
                    } else {
                        triggerRestoreCallback(
                            restoreParam,
                            ProductResult.ErrorRestore(toSingleError(restoreParam))
                        )
                    }
                }
            }
        }
        restoreParam.receipts?.takeIf { it.size > 0 }?.let { receipts ->
            val receipt = receipts.removeAt(0)
            // The receipt is matched to the first product with an equal receipt. When there is no
            // match, an internal error goes through the callback so the queue still advances.
            restoreParam.products.firstOrNull { it.receipt.equals(receipt) }?.let { product ->
                try {
                    val body = restoreJson(receipt, product.type)
                    send(arrayOf("restore"), body, callback)
                } catch (e: ProductException) {
                    // restoreJson throws for unsupported types. The failure is counted as a failed
                    // restoration, and the next receipt is still processed.
                    callback.invoke(e)
                }
            } ?: callback.invoke(ProductException.Internal(ProductErrorCode.UNKNOWN_ERROR, "Could not get product for receipt"))
        }
    }

    fun toSingleError(restoreParam: RestoreParam): ProductException {
        return ProductException.Internal(
            ProductErrorCode.UNKNOWN_ERROR,
            "Out of ${restoreParam.receiptsCount} restorations, ${restoreParam.errors.size} failed"
        )
    }

    protected open fun triggerRestoreCallback(
        restoreParam: RestoreParam,
        result: ProductResult
    ) {
        restoreParam.completion.invoke(result)
    }
}
