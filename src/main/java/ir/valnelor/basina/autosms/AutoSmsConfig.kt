/*
 * Keeps the auto-SMS settings in one private SharedPreferences file: a master switch, an on/off
 * flag and message text for answered and for unanswered calls, and a SIM subscription id. Each
 * getter reads the file again, and each setter writes a single key with apply. When nothing is
 * stored, the switches read false, the texts read "" and the SIM id reads -1.
 */
package ir.valnelor.basina.autosms

import android.content.Context
import android.content.SharedPreferences

object AutoSmsConfig {
    /**
     * All accessors share this file name, so renaming it makes every stored value read as its
     * default.
     */
    private const val PREFS_NAME = "basina_auto_sms_prefs"
    /**
     * AutoSmsManager checks this master switch before either per-type flag, so turning it off
     * stops both kinds of SMS.
     */
    private const val KEY_ENABLED = "auto_sms_enabled"
    private const val KEY_ANSWERED_ENABLED = "auto_sms_answered_enabled"
    private const val KEY_ANSWERED_MESSAGE = "auto_sms_answered_message"
    private const val KEY_UNANSWERED_ENABLED = "auto_sms_unanswered_enabled"
    private const val KEY_UNANSWERED_MESSAGE = "auto_sms_unanswered_message"
    private const val KEY_SIM_SUBSCRIPTION_ID = "auto_sms_sim_sub_id"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun isAutoSmsEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_ENABLED, false)
    }

    fun setAutoSmsEnabled(context: Context, enabled: Boolean) {
        // apply updates the in-memory values at once and writes them to disk in the background, so
        // a getter called straight after sees the new value.
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun isAnsweredEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_ANSWERED_ENABLED, false)
    }

    fun setAnsweredEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_ANSWERED_ENABLED, enabled).apply()
    }

    fun getAnsweredMessage(context: Context): String {
        // getString is declared nullable, so the elvis keeps the result non-null. A blank text
        // makes AutoSmsManager show a failure toast instead of sending.
        return getPrefs(context).getString(KEY_ANSWERED_MESSAGE, "") ?: ""
    }

    fun setAnsweredMessage(context: Context, text: String) {
        getPrefs(context).edit().putString(KEY_ANSWERED_MESSAGE, text).apply()
    }

    fun isUnansweredEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_UNANSWERED_ENABLED, false)
    }

    fun setUnansweredEnabled(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_UNANSWERED_ENABLED, enabled).apply()
    }

    fun getUnansweredMessage(context: Context): String {
        return getPrefs(context).getString(KEY_UNANSWERED_MESSAGE, "") ?: ""
    }

    fun setUnansweredMessage(context: Context, text: String) {
        getPrefs(context).edit().putString(KEY_UNANSWERED_MESSAGE, text).apply()
    }

    fun getSimSubscriptionId(context: Context): Int {
        // AutoSmsManager reads -1 as "use the default SmsManager" and any other value as a
        // subscription id for createForSubscriptionId or getSmsManagerForSubscriptionId.
        return getPrefs(context).getInt(KEY_SIM_SUBSCRIPTION_ID, -1)
    }

    fun setSimSubscriptionId(context: Context, subId: Int) {
        getPrefs(context).edit().putInt(KEY_SIM_SUBSCRIPTION_ID, subId).apply()
    }
}
