/*
 * Tells whether the pricing JSON is keyed by issue_id or offer_id.
 */
package com.elvavia.hybridwebapp.webkit

enum class PricingType {
    ISSUE, OFFER
}
