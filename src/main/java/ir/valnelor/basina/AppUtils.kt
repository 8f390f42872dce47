/*
 * Gives each install a stable random id, kept in private preferences under one key and created
 * only when that key is still absent.
 */
package ir.valnelor.basina

import android.content.Context
import java.util.UUID

object AppUtils {
    private const val PREFS_NAME = "AppPrefs"
    private const val UUID_KEY = "uuid"

    /**
     * One random id per install, made on first use and kept in preferences.
     */
    fun getUUID(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(UUID_KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(UUID_KEY, it).apply()
        }
    }
}
