/*
 * Immutable internal bundle of product identifiers, store, optional issue and product type.
 */
package com.elvavia.purchasemanager.models

internal data class SyncParam(val id: String, val offer: String, val store : String, val issue : String?,  val productType: ProductType)
