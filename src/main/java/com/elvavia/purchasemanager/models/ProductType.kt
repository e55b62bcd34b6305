package com.elvavia.purchasemanager.models

@Deprecated("remove" ,ReplaceWith("Product"))
enum class ProductType(val billingType: String?) {
    /**
     * Consumable in-apps
     */
    CONSUMABLE_ITEM("inapp"),
    /**
     * Restorable in-apps
     */
    RESTORABLE_ITEM("inapp"),
    /**
     * Type identifier for the purchase of subscriptions and memberships.
     */
    SUBSCRIPTION("subs"),
    /**
     * UNKNOWN is the only entry whose billingType is null.
     */
    UNKNOWN(null)
}
