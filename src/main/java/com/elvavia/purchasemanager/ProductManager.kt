/*
 * Caches Product instances in a companion-level map, so every caller asking for the same id gets
 * the same Product object.
 */
package com.elvavia.purchasemanager

import com.elvavia.purchasemanager.models.Product

/**
 * Keeps a single product instance per product id.
 */
class ProductManager {
    companion object {
        private val productMap = hashMapOf<String, Product>()

        /**
         * The first call for an id creates and stores the Product; later calls return that stored
         * instance.
         */
        fun getProduct(id: String): Product =
            if (productMap.containsKey(id)) {
                productMap[id]!!
            } else {
                val product = Product(id)
                productMap[id] = product
                product
            }
    }
}
