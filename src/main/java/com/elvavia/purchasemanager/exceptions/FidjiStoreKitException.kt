/*
 * Plain exception that carries only a message; Product.needAcknowledgement throws it for an
 * unrecognised purchase object.
 */
package com.elvavia.purchasemanager.exceptions

class FidjiStoreKitException(message:String) : Exception (message) {

}
