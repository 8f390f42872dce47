/*
 * Obtains the three call and SMS permissions that auto SMS needs and starts the service once all
 * of them are held. checkAndRequestPermissions asks only for the ones still missing, under request
 * code 104, and the activity is expected to pass that request's results to onPermissionsResult.
 * That method either warns with a toast or, when auto SMS is turned on, starts AutoSmsService.
 * hasAllPermissions runs the same check from any context, and the battery optimization prompt is
 * separate from the other steps.
 */
package ir.valnelor.basina.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ir.valnelor.basina.autosms.AutoSmsConfig
import ir.valnelor.basina.autosms.AutoSmsService

class AutoSmsPermissionHelper(private val activity: Activity) {

    companion object {
        const val REQUEST_CODE = 104

        /**
         * Phone state for the call's course, call log for the caller's number, SEND_SMS to answer.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.SEND_SMS
        )

        /**
         * True only when none of the three is missing; a single one not granted makes it false.
         */
        fun hasAllPermissions(context: Context): Boolean = missingPermissions(context).isEmpty()

        private fun missingPermissions(context: Context) = REQUIRED_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
    }

    fun checkAndRequestPermissions() {
        val missing = missingPermissions(activity)
        // With nothing missing no request goes out, so no result will come back for this call.
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    /**
     * Expects the results of the permissions last asked for; one denial among them shows the
     * toast, and nothing is started.
     */
    fun onPermissionsResult(grantResults: IntArray) {
        // An empty result, as after an interrupted request, counts as denied.
        val allGranted = grantResults.isNotEmpty() &&
            grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (!allGranted) {
            Toast.makeText(
                activity,
                "بدون دسترسی تماس و پیامک، ارسال پیامک خودکار پس از تماس ممکن نیست.",
                Toast.LENGTH_LONG
            ).show()
        } else if (AutoSmsConfig.isAutoSmsEnabled(activity)) {
            // Granted permissions alone do not start the service; the saved setting must also have
            // auto SMS on.
            AutoSmsService.start(activity)
        }
    }

    fun requestIgnoreBatteryOptimizations() {
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // When the app is already exempt, no settings screen is opened.
        if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) return
        // The system dialog is addressed to this app through a package: URI built from its own
        // package name.
        activity.startActivity(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${activity.packageName}"))
        )
    }
}
