package com.elvavia.purchasemanager.models

enum class GoogleProductType(val billingType: String) {
    /**
     * Type identifier for In-apps items.
     * Both consumable and restorable items are defined using this type
     *
     */
    INAPP_ITEM("inapp"),
    /**
     * Type identifier for the purchase of subscriptions and memberships.
     */
    SUBSCRIPTION("subs");

    /**
     * Restoration treats every in-app item as restorable, never as consumable.
     */
    val immTypeForRestoration : ProductType
        get() = when (this) {
        INAPP_ITEM -> ProductType.RESTORABLE_ITEM
        SUBSCRIPTION -> ProductType.SUBSCRIPTION
    }
}
