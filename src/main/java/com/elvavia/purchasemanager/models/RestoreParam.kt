/*
 * Mutable state for one restoration: the products, the current step, the completion callback, the
 * gathered receipts, the receipt count and the accumulated errors.
 */
package com.elvavia.purchasemanager.models

import com.elvavia.purchasemanager.exceptions.ProductException

data class RestoreParam (var products: MutableList<Product>, val step: RestoreStep, val completion: (productResult: ProductResult) -> Unit) {
    var receipts: ArrayList<String>? = null
    val errors = ArrayList<ProductException>()
    var receiptsCount = 0
}
