/*
 * Lets the user edit the two server URLs and, on apply, saves them through AppSetting, clears
 * WebView storage and restarts the activity class named in the launching intent. Other settings
 * are copied unchanged from AppSetting into a temporary DataSetting. A test button throws
 * CrashTest when clicked.
 */
package com.elvavia.hybridwebapp.activity

import android.content.Intent
import android.os.Bundle
import android.webkit.WebStorage
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.DataSetting
import com.elvavia.hybridwebapp.R

/**
 * Allows modification of the part of [DataSetting] which involves a restart of the application.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var angularUrl: EditText
    private lateinit var phenixUrl: EditText

    companion object {
        /**
         * Intent extra key holding the fully qualified class name of the activity to restart; the
         * caller must supply it or applying changes fails.
         */
        const val KIOSK_ACTIVITY_CLASS = "KIOSK_ACTIVITY_CLASS"
    }

    /**
     * It's a [DataSetting] temporary.
     */
    private class TemporaryDataSetting(
        override val appId: Int,
        override val apiKey: String,
        override val phenixUrl: String,
        override val angularUrl: String,
        override val pressDataAppId: Int?
    ) : DataSetting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        angularUrl = findViewById(R.id.angularUrl)
        // Fields start prefilled with the current values, which submitForm compares against.
        angularUrl.setText(AppSetting.angularUrl)
        phenixUrl = findViewById(R.id.phenixUrl)
        phenixUrl.setText(AppSetting.phenixUrl)
        findViewById<Button>(R.id.applyButton).setOnClickListener { submitForm() }
        findViewById<Button>(R.id.testCrashButton).setOnClickListener {
            throw CrashTest("This is a crash test")
        }
        findViewById<Button>(R.id.cancelButton).setOnClickListener { finish() }
    }

    /**
     * Allows you to apply the new settings by restarting the application.
     */
    private fun submitForm() {
        val angularURL = angularUrl.text.toString()
        val phenixURL = phenixUrl.text.toString()

        // Both fields are checked before returning, so each empty field gets its own error at
        // once.
        if (phenixURL.isEmpty())
            phenixUrl.error = getString(R.string.emptyField)
        if (angularURL.isEmpty())
            angularUrl.error = getString(R.string.emptyField)

        if (angularURL.isNotEmpty() && phenixURL.isNotEmpty()) {
            // Unchanged URLs just close the screen, avoiding a needless reset and restart.
            if (angularURL != AppSetting.angularUrl || phenixURL != AppSetting.phenixUrl) {
                val data: DataSetting = TemporaryDataSetting(
                    AppSetting.appId,
                    AppSetting.apiKey,
                    phenixURL,
                    angularURL,
                    AppSetting.pressDataAppId
                )
                AppSetting.applySettings(applicationContext, data)
                // Wipes WebView web storage so no data from the previous servers persists.
                WebStorage.getInstance().deleteAllData()
                val kioskActivityClass = classLoader.loadClass(
                    intent.extras!!.getString(KIOSK_ACTIVITY_CLASS)
                )
                val intent = Intent(this, kioskActivityClass)
                // NEW_TASK with CLEAR_TASK drops the current back stack, including this screen, so
                // the restarted activity becomes the only one.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            } else
                finish()
        }
    }
}
