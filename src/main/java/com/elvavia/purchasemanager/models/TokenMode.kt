package com.elvavia.purchasemanager.models

/**
 * Used as FidjiToken.mode to tell anonymous tokens from synchronized ones.
 */
internal enum class TokenMode {
    ANONYMOUS,
    SYNCHRONIZED
}
