/*
 * Checks whether the app is online by sending GET requests off the main thread to the configured
 * website URL and then to the service's "/info" endpoint. It passes the combined result to the
 * callback in onPostExecute. Both must answer 200, and because of the short-circuit && the service
 * is only probed if the website check succeeds.
 */
package com.elvavia.hybridwebapp.task

import android.os.AsyncTask
import android.util.Log
import com.elvavia.hybridwebapp.AppSetting
import java.net.HttpURLConnection
import java.net.URL

class HybridAccesssCheckTask (private val callback: InternetAccessCallback) : AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg params: Void?): Boolean {
        return testAngularWebsite() && testFidjiService()
    }

    override fun onPostExecute(isOnline: Boolean) {
        super.onPostExecute(isOnline)
        callback.onInternetAccessChecked(isOnline)

    }

    internal fun testAngularWebsite(): Boolean {
        val url = AppSetting.websiteUrl(true)
        return testURL(url)
    }

    internal fun testFidjiService(): Boolean {
        val url = AppSetting.serviceUrl("/info")
        return testURL(url)
    }

    private fun testURL(url: String): Boolean {
        val requestUrl = URL(url)
        val connection = requestUrl.openConnection() as HttpURLConnection
        connection.useCaches = false
        connection.defaultUseCaches = false
        // Each request waits at most 1000 ms to connect and 1000 ms to read. A timeout or any
        // other exception in the try is caught and makes the result false.
        connection.connectTimeout = 1000
        connection.readTimeout = 1000
        connection.requestMethod = "GET"
        try {
            connection.connect()
            Log.d("test url $requestUrl", connection.responseCode.toString())
            // Only an exact 200 counts as online, so a redirect such as 301 or another success
            // code such as 204 gives false.
            return connection.responseCode == 200
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            connection.disconnect()
        }

        return false

    }

}
