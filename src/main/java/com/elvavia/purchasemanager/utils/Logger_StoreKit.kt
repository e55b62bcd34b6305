/*
 * Turns product purchase results into analytics events and logger context. The entry point,
 * context, first hands the result to analyticsData and then calls define with a product id, a
 * fixed label or an empty string, plus the stage string. For error results it also forwards the
 * exception to send or log. analyticsData chooses the action and name fields from the result kind
 * and stage, and adds an error code from valueFor. It returns early for kinds or stages it does
 * not record. Restored results are split by restored into one success event per product.
 */
package com.elvavia.purchasemanager.utils

import android.util.Log
import com.elvavia.logger.DataKey
import com.elvavia.logger.Logger
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.SyncParam

/**
 * Category placed on every analytics record built in this file.
 */
private const val categorie = "kiosk"

// Action
private const val PREFIX_PURCHASE = "purchase++"
private const val PREFIX_PRODUCT = "product++"
private const val PREFIX_RESTORE = "restore++"
private const val ACTION_RESTORE = "restore"

// Name
private const val NAME_SUCCESS = "success"
private const val NAME_ERROR_MSG = "errorMsg"
private const val NAME_INVALID = "invalid"

// Custom logs
internal fun Logger.Companion.context(result: ProductResult, type: ContextType) {
    // Analytics are handled before define. analyticsData sends nothing for Progress, Cancelled and
    // RestoreProgress, for Success while checking or purchasing in store, and for purchase stages
    // whose product has no syncParam.
    analyticsData(result, type)
    when(result) {
        is ProductResult.Progress -> {
            // Only an in-progress result sets the product id as context; finished results reset it
            // to an empty string.
            define(result.product.id, type.type)
        }
        is ProductResult.Success -> {
            define("", type.type)
        }
        is ProductResult.Error -> {
            define("", type.type)
            send(result.error)
        }
        is ProductResult.Invalid -> {
            define("", type.type)
            log(Log.ERROR, "INVALID ${result.product.id}")
        }
        is ProductResult.RestoreProgress -> {
            // Restore progress has no single product, so a fixed label stands in its place.
            define("Restore_all_purchased", type.type)
        }
        is ProductResult.Restored -> {
            define("", type.type)
        }
        is ProductResult.ErrorRestore -> {
            define("", type.type)
            send(result.error)
        }
        else -> {}
    }
}

/**
 * Builds at most one record: action says what was attempted, name says the outcome, and value
 * carries an error code. The local vals must be assigned on every path that reaches the map, so
 * each other path returns.
 */
private fun Logger.Companion.analyticsData(result: ProductResult, type: ContextType) {
    val action: String
    val name: String
    // Stays null except for errors, so the VALUE key is added only for Error and ErrorRestore.
    var value: Float? = null

    when(result) {
        is ProductResult.Success -> {
            name = NAME_SUCCESS
            when(type) {
                ContextType.Checking -> return
                ContextType.PurchaseStore -> return
                ContextType.PurchaseSynchro -> {
                    // For example, syncParam id "42" with offer "m" and no issue gives action
                    // "purchase++42++m".
                    action = purchaseActionFor(result.product.syncParam ?: return)
                }
                ContextType.Restore -> action = "$PREFIX_RESTORE${result.product.id}"
            }
        }
        is ProductResult.Cancelled -> { return }
        is ProductResult.Error -> {
            value = valueFor(result.error)
            name = NAME_ERROR_MSG
            when(type) {
                ContextType.Checking -> action = "$PREFIX_PRODUCT${result.product.id}"
                ContextType.PurchaseStore -> action = purchaseActionFor(result.product.syncParam ?: return)
                ContextType.PurchaseSynchro -> action = purchaseActionFor(result.product.syncParam ?: return)
                ContextType.Restore -> action = "$PREFIX_RESTORE${result.product.id}"
            }
        }
        is ProductResult.Invalid -> {
            name = NAME_INVALID
            action = "$PREFIX_PRODUCT${result.product.id}"
        }
        is ProductResult.Progress -> { return }
        is ProductResult.Restored -> {
            // Restored sends its own per-product events through restored, so no combined record
            // follows.
            restored(result.products)
            return
        }
        is ProductResult.ErrorRestore -> {
            value = valueFor(result.error)
            // A restore error concerns no single product, so the action is the bare "restore".
            action = ACTION_RESTORE
            name = NAME_ERROR_MSG
        }
        is ProductResult.RestoreProgress -> return
    }
    val data = HashMap<DataKey, String>()
    data[DataKey.CATEGORY] = categorie
    data[DataKey.ACTION] = action
    data[DataKey.NAME] = name
    value?.also {
        data[DataKey.VALUE] = it.toString()
    }
    print("Debug ANALYTIC DATA : $data")
    sendData(data)
}

// Error value: provider offset (Internal 1000, Google 1100, Phenix 1200) plus a code-specific part
internal fun Logger.Companion.valueFor(error: Exception): Float {
    // Exceptions that are not ProductException give a flat 1000 with no code part, which keeps
    // them apart from Internal codes such as 1010.
    val exception = if (error is ProductException) error else return 1000f

    val value = when(exception) {
        is ProductException.Internal -> 1000f
        is ProductException.Google -> 1100f
        is ProductException.Phenix -> 1200f
    }

    // For example, Phenix with API_ERROR and no apiCode gives 1200 + 40 = 1240, while Google with
    // HTTP_ERROR and apiCode 404 gives 1504. The when is exhaustive, so each new ProductErrorCode
    // needs a branch here.
    return value + when(exception.code) {
        ProductErrorCode.UNKNOWN_ERROR -> 10f
        ProductErrorCode.BAD_RESPONSE_ERROR -> 20f
        ProductErrorCode.HTTP_ERROR -> exception.apiCode?.toFloat() ?: 30f
        ProductErrorCode.API_ERROR -> exception.apiCode?.toFloat() ?: 40f
        ProductErrorCode.UNDEFINE_PRODUCT_TYPE -> 50f
        ProductErrorCode.OTHER_PURCHASE_PENDING -> 60f
    }
}

/**
 * Sends one success event per product, and nothing for an empty list.
 */
internal fun Logger.Companion.restored(products: List<Product>) {
    for (product in products) {
        val data = HashMap<DataKey, String>()
        data[DataKey.CATEGORY] = categorie
        data[DataKey.ACTION] = "$PREFIX_RESTORE${product.id}"
        data[DataKey.NAME] = NAME_SUCCESS
        sendData(data)
    }
}

internal fun Logger.Companion.purchaseActionFor(purchase: SyncParam): String {
    // For example, id "A", offer "B" and issue "C" give "purchase++A++B++C"; without an issue the
    // result is "purchase++A++B".
    var result = "$PREFIX_PURCHASE${purchase.id}++${purchase.offer}"
    purchase.issue?.also {
        result += "++$it"
    }
    return result
}
