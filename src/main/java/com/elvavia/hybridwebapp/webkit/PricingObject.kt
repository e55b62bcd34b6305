/*
 * Wraps a pricing JSON object and derives from it the product id, product type and ids used in a
 * purchase. The constructor requires a "price" object plus an issue_id or offer_id, and that id
 * fixes the type. The type decides where offer data is read: an ISSUE uses the first entry in
 * "offers" of type unit_purchase, while an OFFER uses the JSON itself. setPrice and setPurchase
 * write a value into the price object and pass the whole JSON to the callback, or pass an error
 * object if writing fails.
 */
package com.elvavia.hybridwebapp.webkit

import com.elvavia.purchasemanager.models.ProductType
import org.json.JSONException
import org.json.JSONObject

data class PricingObject(private val pricingJson: JSONObject, val callback: (JSONObject) -> Unit) : PurchaseObject() {
    val productId: String
        get() {
            val productId = this.pricingJson.getJSONObject("price").getString("google_product_id")
            // The literal string "null" counts as absent, the same as an empty id, so both throw
            // instead of returning.
            if (productId.isEmpty() || productId == "null")
                throw JSONException("Product ID not found in JSON")
            return productId
        }
    val productType: ProductType
        get() {
            val offerJson = this.offerJson
            // A restorable unit_purchase gives RESTORABLE_ITEM, any other restorable offer gives
            // SUBSCRIPTION and a non-restorable one gives CONSUMABLE_ITEM; with no offer data the
            // result is UNKNOWN.
            if (offerJson != null) return when {
                offerJson.has("restorable") && offerJson.getBoolean("restorable") -> {
                    if (offerJson.has("type") && offerJson.getString("type") == "unit_purchase")
                        ProductType.RESTORABLE_ITEM
                    else
                        ProductType.SUBSCRIPTION
                }
                else -> ProductType.CONSUMABLE_ITEM
            }
            return ProductType.UNKNOWN
        }
    val offerId: Int?
        get() = try {
            // A missing key, a non-Int value or absent offer data all make this throw, and the
            // catch turns that into null.
            this.offerJson?.get("offer_id") as Int
        }
        catch (_: Exception) {
            null
        }
    val issueId: Int?
        get() = try {
            this.pricingJson.get("issue_id") as Int
        }
        // A missing or invalid id yields null instead of an exception
        catch (_: Exception) {
            null
        }

    private val type: PricingType

    private val offerJson: JSONObject?
        get() { return when (this.type) {
            PricingType.ISSUE -> {
                // An ISSUE with no offers, or whose offers hold no unit_purchase entry, has no
                // offer data.
                if (!this.pricingJson.has("offers")) null
                else {
                    val offers = this.pricingJson.getJSONArray("offers")
                    for (i in 0 until offers.length()) {
                        val offer = offers.getJSONObject(i)
                        if (offer.has("type") && offer.getString("type") == "unit_purchase")
                            return offer
                    }
                    null
                }
            }
            PricingType.OFFER -> this.pricingJson
        } }

    init {
        if (!pricingJson.has("price"))
            throw JSONException("Missing 'price' field. Application will not fetch price.")

        try {
            pricingJson.getJSONObject("price")
        }
        catch (e: JSONException) {
            throw JSONException("'price' field is not a JSON object. Application will not fetch price.")
        }

        // When both ids are present, issue_id wins.
        type = when {
            pricingJson.has("issue_id") -> PricingType.ISSUE
            pricingJson.has("offer_id") -> PricingType.OFFER
            else -> throw JSONException("Missing '*_id' field")
        }
    }

    fun setPrice(value: String) {
        try {
            // This changes the JSON given to the constructor, so a later callback also carries any
            // price_value or purchase_value set before.
            this.pricingJson.getJSONObject("price").put("price_value", value)
            this.callback(this.pricingJson)
        }
        catch (e: JSONException) {
            this.callback(JSONObject().put("error", e.message))
        }
    }

    fun setPurchase(value: String) {
        try {
            this.pricingJson.getJSONObject("price").put("purchase_value", value)
            this.callback(this.pricingJson)
        }
        catch (e: JSONException) {
            this.callback(JSONObject().put("error", e.message))
        }
    }
}
