/*
 * Connects price, purchase and restore requests from the web page to FidjiStoreKit and reports
 * store results back to the page. Each request is parked in a map keyed by product id (or by
 * askingRestore) until a result arrives through the callbacks installed in init. Those callbacks
 * turn each result into a short status text ("...", "success", "cancelled", "invalide" or an error
 * message) for the parked object, and remove the entry once the result is final. A request for a
 * product that is already pending is dropped, and the earlier request receives the result.
 * updateSettings copies the user token and selected store into the shared FidjiSetting and passes
 * it to the store kit.
 */
package com.elvavia.hybridwebapp.webkit

import android.app.Activity
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.R
import com.elvavia.purchasemanager.FidjiStoreKit
import com.elvavia.purchasemanager.models.FidjiSetting
import com.elvavia.purchasemanager.models.FidjiToken
import com.elvavia.purchasemanager.models.Product
import com.elvavia.purchasemanager.models.ProductResult
import com.elvavia.purchasemanager.models.TokenMode
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class HybridStoreHandler(private val nativeInterface: HybridNativeInterface) {

    /**
     * Pending price lookups keyed by product id. An entry lives from askPriceFor until a final
     * check result arrives, so repeat lookups for the same product are blocked meanwhile.
     */
    private val askingPrice: HashMap<String, PricingObject> = HashMap()

    /**
     * Hands the text to the pending pricing object. With finish false (progress), the entry is
     * kept so later results still reach it. Results for ids with no pending entry are ignored.
     */
    private val askingPriceCompletion = { productId: String, response: String, finish : Boolean ->
        val pricing = askingPrice[productId]
        if (pricing != null) {
            pricing.setPrice(response)
            if (finish)
                askingPrice.remove(productId)
        }
    }
    /**
     * A successful check with a null localPrice leaves the entry pending.
     */
    private val askingPriceCompletionProd = { product: Product ->
        product.localPrice?.let { askingPriceCompletion(product.id, it, true) }
    }

    /**
     * Progress shows "..." and keeps the entry. Success, Error and Invalid close it. Any other
     * result kind is ignored.
     */
    private val checkCallback: (ProductResult) -> Unit = { checkResult ->
        when (checkResult) {
            is ProductResult.Progress -> {
                askingPriceCompletion(checkResult.product.id, "...", false)
            }
            is ProductResult.Success -> {
                askingPriceCompletionProd(checkResult.product)
            }
            is ProductResult.Error -> {
                askingPriceCompletion(checkResult.product.id, checkResult.error.localizedMessage, true)
            }
            is ProductResult.Invalid -> {
                askingPriceCompletion(checkResult.product.id, "invalide", true)
            }
            else -> {}
        }
    }



    /**
     * Pending purchases keyed by product id, plus at most one restore stored under askingRestore
     * in the same map.
     */
    private val askingPurchase: HashMap<String, PurchaseObject> = HashMap()

    // Key under which the pending restore request is stored in askingPurchase
    private val askingRestore = "restore"

    /**
     * Picks the setter from the stored object's type: a PricingObject from askPurchaseFor gets
     * setPurchase, and a RestoreObject gets setRestore. finish defaults to true, so only progress
     * updates keep the entry.
     */
    private fun askingPurchaseCompletion(productId : String, response : String, finish : Boolean = true) {
        val purchase = askingPurchase[productId]
        if (purchase is PricingObject) {
            purchase.setPurchase(response)
        } else if (purchase is RestoreObject) {
            purchase.setRestore(response)
        }
        if (finish)
            askingPurchase.remove(productId)
    }

    private val askingRestoreCompletion = { response : String, finish : Boolean ->  askingPurchaseCompletion(askingRestore, response, finish) }

    /**
     * Installed as both the purchase and the restore callback in init, so it handles both result
     * families. All restore results go to the single askingRestore entry.
     */
    private val purchaseCallback: (ProductResult) -> Unit = { purchaseResult ->
        when (purchaseResult) {
            is ProductResult.Progress -> askingPurchaseCompletion(purchaseResult.product.id, "...", false)
            is ProductResult.Success -> askingPurchaseCompletion(purchaseResult.product.id, "success")
            is ProductResult.Cancelled ->  askingPurchaseCompletion( purchaseResult.product.id, "cancelled")
            is ProductResult.Error -> {
                askingPurchaseCompletion(purchaseResult.product.id, purchaseResult.error.localizedMessage)
                // The error is shown as a toast as well as sent to the page.
                nativeInterface.toastMessage("Erreur : ${purchaseResult.error.localizedMessage}")
            }
            is ProductResult.Invalid -> askingPurchaseCompletion(purchaseResult.product.id, "invalide")

            is ProductResult.RestoreProgress -> askingRestoreCompletion("...", false)
            is ProductResult.Restored -> {
                askingRestoreCompletion("success", true)
                nativeInterface.toastMessage(R.string.restorationSuccess)
            }
            is ProductResult.ErrorRestore -> {
                askingRestoreCompletion(purchaseResult.error.localizedMessage, true)
                nativeInterface.toastMessage(R.string.restorationFailure)
            }
        }
    }

    /**
     * Created once in init. updateSettings changes its token and store in place and sends it
     * again.
     */
    var fidjiSetting: FidjiSetting

    /**
     * The callbacks are assigned to properties of FidjiStoreKit itself, so creating another
     * handler reassigns them to that instance.
     */
    init {
        FidjiStoreKit.checkCallback = checkCallback
        FidjiStoreKit.purchaseCallback = purchaseCallback
        FidjiStoreKit.restoreCallback = purchaseCallback
        fidjiSetting = FidjiSetting(AppSetting.appId,
            URL(AppSetting.phenixUrl),
            AppSetting.apiKey)
    }

    internal fun updateSettings(token: Token) {
        val tokenMode = if (token.isAuthentified) TokenMode.SYNCHRONIZED else TokenMode.ANONYMOUS
        fidjiSetting.token = FidjiToken(token.token, tokenMode)
        fidjiSetting.store = token.storeSelected.id
        FidjiStoreKit.defineSetting(fidjiSetting)
    }

    /**
     * The callback first receives the request JSON as it came in. If building the PricingObject
     * throws, the method returns without starting a check.
     */
    @Throws(JSONException::class)
    fun askPriceFor(pricingJson : JSONObject, callback: (JSONObject) -> Unit) {
        callback(pricingJson)
        val pricingObject = try {
            PricingObject(pricingJson, callback)
        } catch (exp : Exception) {
            exp.printStackTrace()
            return
        }

        // While a lookup for this product is pending, a repeat request returns here, and only the
        // first request's object receives the price.
        if (askingPrice.containsKey(pricingObject.productId)) return
        askingPrice[pricingObject.productId] = pricingObject


        val productId = try {
            pricingObject.productId
        } catch (exp : Exception) {
            exp.printStackTrace()
            val message = nativeInterface.currentActivity.getString(R.string.productNotDeclared)
            askingPriceCompletion( pricingObject.productId, message, true )

            return
        }

        // If check throws synchronously, the error text closes the entry, so a later request can
        // try again.
        try {
            FidjiStoreKit.check(productId = productId, type = pricingObject.productType)
        } catch (exp : Exception) {
            exp.printStackTrace()
            askingPriceCompletion(productId, exp.localizedMessage ?: exp.javaClass.simpleName, true)
        }
    }

    /**
     * Follows the same flow as askPriceFor, but entries go into askingPurchase and the result is
     * reported through setPurchase.
     */
    @Throws(JSONException::class)
    fun askPurchaseFor(purchaseJson : JSONObject, activity : Activity, callback: (JSONObject) -> Unit) {
        callback(purchaseJson)
        val pricingObject = try {
            PricingObject(purchaseJson, callback)
        } catch (exp : Exception) {
            exp.printStackTrace()
            return
        }
        val productId : String = pricingObject.productId

        if (askingPurchase.containsKey(productId)) return
        askingPurchase[productId] = pricingObject

        try {
            // The issue argument is passed only when the request carries an issueId.
            if (pricingObject.issueId == null) {
                FidjiStoreKit.purchase(productId = productId, type = pricingObject.productType, offer = pricingObject.offerId.toString(), issue = null, activity = activity)
            } else {
                FidjiStoreKit.purchase(productId = productId, type = pricingObject.productType, offer = pricingObject.offerId.toString(), issue = pricingObject.issueId.toString(), activity = activity)
            }

        } catch (exp : Exception) {
            exp.printStackTrace()
            askingPurchaseCompletion( pricingObject.productId, exp.localizedMessage ?: exp.javaClass.simpleName )
        }
    }

    /**
     * Only one restore can be pending at a time. Further calls return until the current one
     * finishes.
     */
    fun askRestorePurchased(callback: (JSONObject) -> Unit) {
        if (askingPurchase.containsKey(askingRestore)) return
        askingPurchase[askingRestore] = RestoreObject(callback)
        try {
            FidjiStoreKit.restorePurchases()
        } catch (exp : Exception) {
            exp.printStackTrace()
            askingPurchaseCompletion( askingRestore, exp.localizedMessage ?: exp.javaClass.simpleName )
        }
    }


}
