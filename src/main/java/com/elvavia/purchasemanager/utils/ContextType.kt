/*
 * Names the stage a product result came from, with the string the logger records.
 */
package com.elvavia.purchasemanager.utils

enum class ContextType(val type: String) {
    Checking("CHECKING"),
    PurchaseStore("IN_PURCHASING_STORE"),
    PurchaseSynchro("IN_PURCHASING_SYNCHRO"),
    Restore("IN_RESTORING");
}
