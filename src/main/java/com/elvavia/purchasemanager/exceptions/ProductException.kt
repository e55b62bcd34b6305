/*
 * Sealed set of product errors that each pair a ProductErrorCode with a message and an optional
 * numeric apiCode. Google errors must supply apiCode, Phenix errors may omit it, and Internal
 * errors never set it.
 */
package com.elvavia.purchasemanager.exceptions

sealed class ProductException(val code: ProductErrorCode,
                              message: String,
                              val apiCode : Int? = null
): Exception(message) {

    class Internal(code: ProductErrorCode, message: String): ProductException(code, message)

    class Google(code: ProductErrorCode,
                 message: String, apiCode : Int): ProductException(code, message, apiCode)

    class Phenix(code: ProductErrorCode,
                 message: String, apiCode : Int? = null): ProductException(code, message, apiCode)

}
