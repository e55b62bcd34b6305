package com.elvavia.purchasemanager.services.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.elvavia.purchasemanager.BillingConnector
import com.elvavia.purchasemanager.exceptions.ProductErrorCode
import com.elvavia.purchasemanager.exceptions.ProductException
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.utils.nonNullMessage
import com.elvavia.purchasemanager.utils.price

/**
 * Notifies product.checkCallback of progress, then either an error for a failed connection or one
 * final result from the product details query.
 */
internal open class CheckStore(internal val connector: BillingConnector) {
    /**
     * Checks the product against the store: sends a progress update to `product.checkCallback`,
     * checks the BillingConnector connection, then queries the product details.
     *
     * This method verify :
     * + The correspondence between the ProductDetails and the id of the Product.
     * + The presence of a price for the Product
     * @param product : The Product concerned
     * @see Product
     */
    internal open fun check(product: Product) {
        // Progress is sent before the connection check, so callers see it first even when the
        // connection then fails.
        product.checkCallback?.invoke(ProductResult.Progress(product))
        connector.checkConnection { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                queryProductDetails(product)
            } else {
                val exception = ProductException.Google(ProductErrorCode.API_ERROR, "Billing API code : ${result.debugMessage}", result.responseCode)
                // This path calls the callback directly, so an override of triggerCheckCallback
                // does not see connection errors.
                product.checkCallback?.invoke(ProductResult.Error(product, exception))
            }
        }
    }

    /**
     * queryProductDetails is used by `check` once the connection is available.
     *
     * You can override this method to integrate products check from other sources
     * but make sure to respect the return types :)
     * @param product : The Product to check
     */
    protected open fun queryProductDetails(product: Product) {
        // A mutable list is needed because handleProductDetailsList removes each matched product;
        // whatever remains is reported Invalid.
        val products = arrayListOf(product)
        connector.queryProductDetailsAsync(products) { billingResult, skuDetailsList ->
            onProductDetailsResult(billingResult, skuDetailsList, products)
        }
    }

    /**
     * Receives the result of `BillingConnector.queryProductDetailsAsync`.
     * @see [BillingConnector.queryProductDetailsAsync]
     * @param billingResult The response code and debug message of the query.
     * @param productDetailsList A list of product details.
     * @param productList The products being checked.
     */
    protected fun onProductDetailsResult(billingResult: BillingResult, productDetailsList: List<ProductDetails>?, productList: MutableList<Product>) {
        try {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                handleProductDetailsList(productDetailsList, productList)
            } else {
                handleAPIError(billingResult, productList)
            }
        } catch (error: Throwable) {
            error.printStackTrace()
            handleUnknownError(error, billingResult, productList)
        }
    }

    /**
     * Used by `onProductDetailsResult` when the response code is `OK`
     *
     * It execute the `product.checkCallback` for each product (base or not)
     * @param detailsList The list received by the API from Google (can be null)
     * @param checkedProducts a mutable list of products to check
     */
    private fun handleProductDetailsList(detailsList: List<ProductDetails>?, checkedProducts: MutableList<Product>) {
        // A null list is treated as empty, so every product is reported Invalid.
        detailsList?.forEach { details ->
            val product = checkedProducts.find { it.id == details.productId }

            if (product != null) {
                var result: ProductResult
                val price = details.price

                // Without a price the product is an Error, and storeProduct is left untouched.
                if (price == null) {
                    result = ProductResult.Error(product,
                        ProductException.Internal(ProductErrorCode.BAD_RESPONSE_ERROR, "Price unknown"))
                } else {
                    product.storeProduct = details
                    result = ProductResult.Success(product)
                }
                triggerCheckCallback(product, result)
                // Removal keeps the product out of the Invalid pass below. A later details entry
                // with the same id no longer finds it and is ignored.
                checkedProducts.remove(product)
            }
        }
        checkedProducts.forEach { product ->
            triggerCheckCallback(product, ProductResult.Invalid(product))
        }
    }

    /**
     * Used by `onProductDetailsResult` when the response code not is `OK`
     *
     * It execute the `product.checkCallback` for each product (base or not) with an error code
     */
    private fun handleAPIError(billingResult: BillingResult, checkedProducts: MutableList<Product>) {
        checkedProducts.forEach { product ->
            triggerCheckCallback(product,
                ProductResult.Error(product,
                    ProductException.Google(ProductErrorCode.API_ERROR,
                        "Billing API code : ${billingResult.debugMessage}",
                        billingResult.responseCode)))
        }
    }

    /**
     * Safety to catch all unexpected error
     *
     * It execute the `product.checkCallback` for each product (base or not) with an error code
     */
    private fun handleUnknownError(throwable: Throwable, billingResult: BillingResult, checkedProducts: MutableList<Product>) {
        checkedProducts.forEach { product ->
            product.storeProduct = null
            triggerCheckCallback(product, ProductResult.Error(
                product, ProductException.Google(
                    ProductErrorCode.UNKNOWN_ERROR,
                    throwable.nonNullMessage,
                    billingResult.responseCode
                )
            ))
        }
    }

    /**
     * You can override this method to intercept all callback :)
     */
    protected open fun triggerCheckCallback(product: Product, result: ProductResult) {
        // Every result from the details query goes through here, but the initial Progress and
        // connection errors do not.
        product.checkCallback?.invoke(result)
    }
}
