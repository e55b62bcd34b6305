/*
 * Helpers that give a throwable message that is never null and a display price for a Play Billing
 * product.
 */
package com.elvavia.purchasemanager.utils

import com.android.billingclient.api.ProductDetails

internal val Throwable.nonNullMessage: String
    get() = message ?: this::class.java.simpleName

/**
 * A non-empty one-time price wins. Otherwise the first subscription offer with phases supplies its
 * first phase's price, else null.
 */
internal val ProductDetails.price: String?
    get() {
        oneTimePurchaseOfferDetails?.also {
            if (it.formattedPrice.isNotEmpty()) {
                return it.formattedPrice
            }
        }
        subscriptionOfferDetails?.forEach {
            if (it.pricingPhases.pricingPhaseList.isNotEmpty()) {
                return it.pricingPhases.pricingPhaseList[0].formattedPrice
            }
        }
        return null
    }
