/*
 * Lets page JavaScript read and change the auto-SMS settings. Each getter and setter goes through
 * AutoSmsConfig with the activity as context, and the main enable switch also starts or stops
 * AutoSmsService. Permission and battery-optimization prompts are posted with runOnUiThread
 * because JavascriptInterface methods run on a WebView background thread, not the main thread.
 */
package ir.valnelor.basina.web

import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import ir.valnelor.basina.autosms.AutoSmsConfig
import ir.valnelor.basina.autosms.AutoSmsService
import ir.valnelor.basina.permissions.AutoSmsPermissionHelper

/**
 * JavaScript interface to bridge Android native capabilities to the web view.
 */
class AutoSmsJsInterface(
    private val activity: AppCompatActivity,
    private val permissionHelper: AutoSmsPermissionHelper
) {

    /**
     * Reports only the stored flag, not whether the service is running or permissions are granted.
     */
    @JavascriptInterface
    fun isEnabled(): Boolean {
        return AutoSmsConfig.isAutoSmsEnabled(activity)
    }

    @JavascriptInterface
    fun setEnabled(enabled: Boolean) {
        AutoSmsConfig.setAutoSmsEnabled(activity, enabled)
        // The flag is saved before the permission check, so enabling without permissions leaves it
        // on while this call does not start the service.
        if (enabled) {
            if (AutoSmsPermissionHelper.hasAllPermissions(activity)) {
                AutoSmsService.start(activity)
            } else {
                activity.runOnUiThread {
                    permissionHelper.checkAndRequestPermissions()
                }
            }
        } else {
            AutoSmsService.stop(activity)
        }
    }

    // Auto-answered config
    @JavascriptInterface
    fun getAnsweredMessage(): String = AutoSmsConfig.getAnsweredMessage(activity)

    @JavascriptInterface
    fun setAnsweredMessage(text: String) {
        AutoSmsConfig.setAnsweredMessage(activity, text)
    }

    @JavascriptInterface
    fun isAnsweredEnabled(): Boolean = AutoSmsConfig.isAnsweredEnabled(activity)

    @JavascriptInterface
    fun setAnsweredEnabled(enabled: Boolean) {
        AutoSmsConfig.setAnsweredEnabled(activity, enabled)
    }

    // Auto-unanswered config
    @JavascriptInterface
    fun getUnansweredMessage(): String = AutoSmsConfig.getUnansweredMessage(activity)

    @JavascriptInterface
    fun setUnansweredMessage(text: String) {
        AutoSmsConfig.setUnansweredMessage(activity, text)
    }

    @JavascriptInterface
    fun isUnansweredEnabled(): Boolean = AutoSmsConfig.isUnansweredEnabled(activity)

    @JavascriptInterface
    fun setUnansweredEnabled(enabled: Boolean) {
        AutoSmsConfig.setUnansweredEnabled(activity, enabled)
    }

    // Android permissions helper
    @JavascriptInterface
    fun hasPermissions(): Boolean {
        return AutoSmsPermissionHelper.hasAllPermissions(activity)
    }

    @JavascriptInterface
    fun requestPermissions() {
        // Prompts only while auto SMS is enabled; when it is disabled this call does nothing.
        if (AutoSmsConfig.isAutoSmsEnabled(activity)) {
            activity.runOnUiThread {
                permissionHelper.checkAndRequestPermissions()
            }
        }
    }

    @JavascriptInterface
    fun requestIgnoreBatteryOptimization() {
        // Unlike requestPermissions, this prompt ignores the enabled flag.
        activity.runOnUiThread {
            permissionHelper.requestIgnoreBatteryOptimizations()
        }
    }
}
