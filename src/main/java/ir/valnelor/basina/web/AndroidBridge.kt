package ir.valnelor.basina.web

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import ir.valnelor.basina.autosms.AutoSmsConfig
import ir.valnelor.basina.autosms.AutoSmsService
import ir.valnelor.basina.autosms.AutoSmsSyncManager
import ir.valnelor.basina.permissions.AutoSmsPermissionHelper

/**
 * Bridge for the website to communicate with the native Android app.
 */
class AndroidBridge(
    private val context: Context, 
    private val permissionHelper: AutoSmsPermissionHelper? = null
) {

    /**
     * Returns the Android ID of this device, or an empty string if unavailable.
     */
    @JavascriptInterface
    fun getDeviceId(): String {
        // getString can return null when no ID is available, so JavaScript always receives a
        // String.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    /**
     * Returns the device model name, prefixed with the manufacturer unless the model already starts with it.
     */
    @JavascriptInterface
    fun getDeviceModel(): String {
        // Only the first letter is capitalised, and the prefix check ignores case: "google" with
        // "Pixel 7" gives "Google Pixel 7", while "samsung" with "Samsung X" stays "Samsung X".
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        
        return if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model"
        }
    }

    /**
     * Called by the website to trigger the native SMS Gateway permission flow and service.
     */
    @JavascriptInterface
    fun onSenderStatusChanged(isActive: Boolean) {
        // Persist the sender state to SharedPreferences
        val prefs = context.getSharedPreferences("sms_settings", Context.MODE_PRIVATE)
        // apply() writes asynchronously, but the in-memory value is visible at once.
        prefs.edit().putBoolean("is_sms_sender_active", isActive).apply()
        
        // Sync to AutoSmsConfig as well for unified tracking across the app
        AutoSmsConfig.setAutoSmsEnabled(context, isActive)

        // Sync runs whenever enabling, even if permissions turn out missing.
        if (isActive) {
            // 1. Sync current settings with the backend before starting
            AutoSmsSyncManager.syncSettingsWithBackend(context)

            // 2. Start the background service
            if (AutoSmsPermissionHelper.hasAllPermissions(context)) {
                AutoSmsService.start(context)
            } else if (permissionHelper != null && context is AppCompatActivity) {
                // Permissions missing: prompt user on the UI thread
                context.runOnUiThread {
                    permissionHelper.checkAndRequestPermissions()
                }
            }
        } else {
            // Stop the background service
            AutoSmsService.stop(context)
        }
    }
}
