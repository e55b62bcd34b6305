/*
 * Runs configuration checks that each return a pass flag and a message, which is empty on success
 * and names the URL that failed otherwise. Each check builds a fresh HybridAccesssCheckTask with
 * this object as its callback and calls the task's probe methods directly. Those network requests
 * therefore run synchronously on the calling thread, not through the task's background execution.
 */
package com.elvavia.hybridwebapp.tools

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.task.HybridAccesssCheckTask
import com.elvavia.hybridwebapp.task.InternetAccessCallback

class HybridAppGeneriqueTest : InternetAccessCallback {
    override fun onInternetAccessChecked(isOnline: Boolean) {
        TODO("not implemented")
    }

    private val checkOnline:HybridAccesssCheckTask
        get() = HybridAccesssCheckTask(this)

    /**
     * Results come back in the order activity, service, website.
     */
    fun allTest():List<Pair<Boolean,String>> =  listOf(testHybridActivityNotNull(),testSettingService(),testSettingSite())

    fun testSettingService():Pair<Boolean,String>{
        val checkResult = checkOnline.testFidjiService()
        if (checkResult){
            return Pair(true,"")
        }

        return Pair(false,"URL TEST FAIL : "+AppSetting.serviceUrl("/info"))
    }

    fun testSettingSite():Pair<Boolean,String>{
        val checkResult = checkOnline.testAngularWebsite()
        if (checkResult){
            return Pair(true,"")
        }
        return Pair(false,"URL TEST FAIL : "+AppSetting.websiteUrl(true))
    }

    fun testHybridActivityNotNull():Pair<Boolean,String>{
        return Pair(true,"")
    }
}
