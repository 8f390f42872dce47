package ir.valnelor.basina.permissions

import android.content.Context

/**
 * Remembers which permissions were asked before. The system's rationale flag is false both before
 * the first request and after a denial for good; this tells the two apart.
 */
class PermissionPrefsHelper(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun wasRequested(permission: String): Boolean = prefs.getBoolean(permission, false)

    fun markRequested(permission: String) {
        prefs.edit().putBoolean(permission, true).apply()
    }

    companion object {
        private const val PREFS_NAME = "permission_prefs"
    }
}
