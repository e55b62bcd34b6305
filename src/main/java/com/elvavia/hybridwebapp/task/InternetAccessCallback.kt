package com.elvavia.hybridwebapp.task

/**
 * Interface pour définir un callback à la class [HybridAccesssCheckTask].
 */
public interface InternetAccessCallback {
    /**
     * isOnline is true only when both probes answered 200. It is delivered from onPostExecute, on
     * the main thread.
     */
    fun onInternetAccessChecked(isOnline : Boolean)
}
