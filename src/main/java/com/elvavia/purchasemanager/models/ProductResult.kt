package com.elvavia.purchasemanager.models

import com.elvavia.purchasemanager.exceptions.ProductException

/**
 * Results communicating essential information on the progress of a purchase or a restoration,
 * so that it can be associated with the right product.
 *
 */
sealed class ProductResult{
    /**
     * Per-product events carry the Product so callers can match them to the right item.
     */
    class Progress(val product: Product) : ProductResult()
    class Success(val product: Product) : ProductResult()
    class Error(val product: Product, val error: ProductException) : ProductResult()
    class Invalid(val product: Product) : ProductResult()
    class Cancelled(val product: Product) : ProductResult()

    /**
     * Restore events carry the restore state or a product list instead of a single product.
     */
    class RestoreProgress(val restore: RestoreParam) : ProductResult()
    class Restored(val products: List<Product>) : ProductResult()
    class ErrorRestore(val error: ProductException) : ProductResult()

}
