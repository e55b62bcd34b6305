/*
 * Puts a restore value under restore_value in a new JSON object and passes it to the callback.
 */
package com.elvavia.hybridwebapp.webkit

import org.json.JSONObject

data class RestoreObject(val callback: (JSONObject) -> Unit) : PurchaseObject() {
    fun setRestore(value: String) {
        val json = JSONObject()
        json.put("restore_value", value)
        this.callback(json)
    }
}
