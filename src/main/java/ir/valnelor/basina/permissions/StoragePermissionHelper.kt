/*
 * Gates the file chooser on read access to images or external storage, depending on the Android
 * version. ensureGranted returns true when access is already held. Otherwise it stores the
 * caller's action and either asks under request code 102 or, after a denial for good, runs the
 * action at once. The activity passes that request's result to onPermissionResult, which runs the
 * stored action once. The rationale dialog only forwards its two buttons to the caller's
 * callbacks.
 */
package ir.valnelor.basina.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class StoragePermissionHelper(
    private val activity: Activity,
    private val prefs: PermissionPrefsHelper
) {
    /**
     * Media permission from Android 13 (API 33), external storage below.
     */
    private val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    /**
     * The single action waiting on the prompt; it is cleared before it runs, so it runs at most
     * once.
     */
    private var pendingOnGranted: (() -> Unit)? = null

    fun hasAccess(): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * True after an earlier denial that can still be asked again; false both before the first
     * request and after a denial for good.
     */
    fun shouldShowRationaleDialog(): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    fun showRationaleDialog(onProceed: () -> Unit, onDecline: () -> Unit) {
        // The dialog cannot be canceled, so it only closes through one of its two buttons and one
        // of the callbacks.
        AlertDialog.Builder(activity)
            .setTitle("نیاز به دسترسی فایل‌ها")
            .setMessage("برای انتخاب و ارسال فایل یا تصویر، لطفاً دسترسی به فایل‌ها را فعال کنید.")
            .setPositiveButton("ادامه") { _, _ -> onProceed() }
            .setNegativeButton("رد") { _, _ -> onDecline() }
            .setCancelable(false)
            .show()
    }

    /**
     * True when access is already held. Otherwise asks with request code 102 and keeps onGranted
     * for onPermissionResult; after a denial for good no prompt would show, so it goes on at once.
     */
    fun ensureGranted(onGranted: () -> Unit): Boolean {
        if (hasAccess()) return true
        // A second call made before the result arrives replaces the stored action, and the earlier
        // action never runs.
        pendingOnGranted = onGranted
        if (prefs.isDeniedForGood(activity, permission)) {
            // Runs the action now, along the same path a system result would take.
            onPermissionResult()
        } else {
            prefs.request(activity, permission, REQUEST_CODE)
        }
        // False also when the action has already run during this call.
        return false
    }

    /**
     * The waiting chooser opens whatever the answer: the system picker needs no storage access,
     * and the page's file callback is answered there, with null on cancel.
     */
    fun onPermissionResult() {
        val action = pendingOnGranted ?: return
        // Cleared before the action runs, so a repeated result, or the action calling back in,
        // finds nothing to run.
        pendingOnGranted = null
        action()
    }

    companion object {
        const val REQUEST_CODE = 102
    }
}
