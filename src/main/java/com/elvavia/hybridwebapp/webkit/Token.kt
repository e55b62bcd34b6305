/*
 * Holds a token, whether it is authenticated, the selected store and an optional customer hash.
 */
package com.elvavia.hybridwebapp.webkit

class Token(val token: String, val isAuthentified: Boolean, val storeSelected: Store, val customerHash: String?)
