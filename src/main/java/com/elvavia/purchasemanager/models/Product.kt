/*
 * Wraps one product id with its ProductDetails and its current Purchase or PurchaseHistoryRecord.
 * The purchase token, receipt and developer payload are worked out on every read from whichever of
 * those two kinds is held. Each of them is null when no purchase is held. The purchase setter
 * makes sure the field only ever holds one of those two types or null. The callbacks and syncParam
 * are internal slots that have no logic in this class.
 */
package com.elvavia.purchasemanager.models

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.exceptions.FidjiStoreKitException
import com.elvavia.purchasemanager.utils.price
import org.json.JSONException
import org.json.JSONObject

class Product(val id : String) {
    @Deprecated(message = "un-needed, it has store product")
    var type : ProductType = ProductType.UNKNOWN
    internal var checkCallback : ((productResult: ProductResult) -> Unit)? = null
    internal var purchaseCallback : ((productResult: ProductResult) -> Unit)? = null
    internal var storeProduct : ProductDetails? = null
    // Only Purchase or PurchaseHistoryRecord objects (or null) replace the current value
    internal var purchase : Any? = null
        set(value) {
            // Any other non-null value is ignored and the previous purchase is kept, so assigning
            // a String leaves a held Purchase in place.
            field = if (value is Purchase || value is PurchaseHistoryRecord) value else if (value == null) null else field
        }

    internal var syncParam : SyncParam? = null

    val localPrice : String?
        get() = storeProduct?.price

    /**
     * Purchase token of the current purchase or purchase history record, null if there is none.
     */
    val purchaseToken : String?
     get() {
         // A local copy is needed because Kotlin cannot smart-cast the mutable property.
         val purchase = this.purchase
         return if (purchase is Purchase) {
             purchase.purchaseToken
         } else if (purchase is PurchaseHistoryRecord) {
             purchase.purchaseToken
         } else null
     }


    /**
     * Built from the purchase's raw JSON with packageName added. It is null when there is no
     * purchase or when that JSON cannot be parsed.
     */
    val receipt : String?
        get() = if (this.purchase is Purchase) {
            val purchase = this.purchase as Purchase
            toFullReceipt(purchase.originalJson)
        } else if (this.purchase is PurchaseHistoryRecord) {
            val purchase = this.purchase as PurchaseHistoryRecord
            toFullReceipt(purchase.originalJson)
        } else null

    val developerPayload : String?
        get() = if (this.purchase is Purchase) {
            val purchasePhenix = this.purchase as Purchase
            purchasePhenix.developerPayload
        } else if (this.purchase is PurchaseHistoryRecord) {
            val purchasePhenix = this.purchase as PurchaseHistoryRecord
            purchasePhenix.developerPayload
        } else null

    /**
     * A PurchaseHistoryRecord always returns true, because it is treated as unacknowledged. A null
     * purchase or any other type throws.
     */
    @Throws(FidjiStoreKitException::class)
    internal fun needAcknowledgement() : Boolean {
        var acknowledged : Boolean = false
        if (this.purchase is Purchase) {
            acknowledged = (this.purchase as Purchase).isAcknowledged
        } else if (this.purchase !is PurchaseHistoryRecord) {
            throw FidjiStoreKitException("Bad purchase object : ${this.purchase}")
        }
        return !acknowledged
    }

    private fun toFullReceipt(originalJson: String): String? {
        return try {
            JSONObject(originalJson).apply { put("packageName", FidjiStoreKit.packageName) }.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }


}
