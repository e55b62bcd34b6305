/*
 * Stages of a restoration: inapp history, subscription history, then server sync.
 */
package com.elvavia.purchasemanager.models

enum class RestoreStep {
    GET_HISTORY_INAPP_ITEM,
    GET_HISTORY_SUBSCRIPTION,
    SYNCHRO_FIDJI
}
