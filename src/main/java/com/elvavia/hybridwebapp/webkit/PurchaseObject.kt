package com.elvavia.hybridwebapp.webkit

/**
 * Base class for objects providing data about in App Purchase.
 */
abstract class PurchaseObject
