package com.elvavia.hybridwebapp.webkit

/**
 * The store the web app has selected, as sent in tokenChange's storeSelected.
 */
class Store(val id: String, val label: String)
