/*
 * Keeps one boolean per permission name in its own private preferences, set whenever request is
 * used. isDeniedForGood combines that flag with the system's rationale flag, so callers can skip a
 * prompt that would never show.
 */
package ir.valnelor.basina.permissions

import android.app.Activity
import android.content.Context
import androidx.core.app.ActivityCompat

/**
 * Remembers which permissions were asked before. The system's rationale flag is false both before
 * the first request and after a denial for good; this tells the two apart.
 */
class PermissionPrefsHelper(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Asked before and no rationale due: the system would answer a new request at once, unasked.
     */
    fun isDeniedForGood(activity: Activity, permission: String): Boolean =
        prefs.getBoolean(permission, false) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    fun request(activity: Activity, permission: String, requestCode: Int) {
        // The permission is marked before the request goes out, so isDeniedForGood sees it even
        // when no answer comes back; the key is the permission's name itself.
        prefs.edit().putBoolean(permission, true).apply()
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    companion object {
        private const val PREFS_NAME = "permission_prefs"
    }
}
