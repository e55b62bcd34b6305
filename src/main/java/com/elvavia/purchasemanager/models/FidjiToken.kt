/*
 * Immutable token string paired with the TokenMode it belongs to.
 */
package com.elvavia.purchasemanager.models

class FidjiToken(val value: String, val mode: TokenMode) {
}
