package com.elvavia.purchasemanager.exceptions

/**
 * Enumeration used to designed the origin of error.
 */
enum class ProductErrorCode {
    /**
     * Stored as ProductException.code, alongside an optional numeric apiCode.
     */
    API_ERROR, //pb with fidji api
    BAD_RESPONSE_ERROR,
    // Google
    UNKNOWN_ERROR,
    UNDEFINE_PRODUCT_TYPE,
    OTHER_PURCHASE_PENDING,
    // Http
    HTTP_ERROR
}
