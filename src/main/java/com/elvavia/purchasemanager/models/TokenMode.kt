/*
 * Marks whether a FidjiToken is anonymous or synchronized.
 */
package com.elvavia.purchasemanager.models

enum class TokenMode {
    ANONYMOUS,
    SYNCHRONIZED
}
