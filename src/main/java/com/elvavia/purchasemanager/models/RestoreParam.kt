package com.elvavia.purchasemanager.models

import com.elvavia.purchasemanager.exceptions.ProductException

/**
 * errors is a list, so several failures can be kept; receipts stays null until assigned.
 */
internal data class RestoreParam (var products: List<Product>, val step: RestoreStep, val completion: (productResult: ProductResult) -> Unit) {
    var receipts: ArrayList<String>? = null
    val errors = ArrayList<ProductException>()
    var receiptsCount = 0
}
