/*
 * Fetches this device's auto-SMS settings from the backend and copies them into AutoSmsConfig. The
 * device is identified by ANDROID_ID, and the Retrofit call is enqueued so it runs asynchronously.
 * A usable response overwrites both per-type flags and texts and then derives the master switch
 * from them. The optional onComplete gets true only when settings were stored.
 */
package ir.valnelor.basina.autosms

import android.content.Context
import android.provider.Settings
import android.util.Log
import ir.valnelor.basina.api.ApiResponse
import ir.valnelor.basina.api.CallSmsSettingsResponse
import ir.valnelor.basina.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object AutoSmsSyncManager {
    private const val TAG = "AutoSmsSyncManager"

    /**
     * Fetches the SMS answer settings and messages from backend and caches them in local prefs.
     */
    fun syncSettingsWithBackend(context: Context, onComplete: ((Boolean) -> Unit)? = null) {
        // ANDROID_ID may come back null. It is mapped to "" so the blank check below handles both
        // cases.
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""

        // Without an id no request is made, and the stored settings stay as they were.
        if (deviceId.isBlank()) {
            onComplete?.invoke(false)
            return
        }

        // enqueue returns at once and the callbacks run later. The captured context is held until
        // a response or failure arrives.
        RetrofitClient.coreApiService.getCallSmsSettings(deviceId).enqueue(object : Callback<ApiResponse<CallSmsSettingsResponse>> {
            override fun onResponse(call: Call<ApiResponse<CallSmsSettingsResponse>>, response: Response<ApiResponse<CallSmsSettingsResponse>>) {
                val data = response.body()?.data
                // Both an HTTP success code and a non-null data payload are needed. A 2xx response
                // with null data goes to the else branch.
                if (response.isSuccessful && data != null) {
                    // Update settings
                    AutoSmsConfig.setAnsweredEnabled(context, data.answeredCallSmsEnabled)
                    // A null text is stored as "", which AutoSmsManager treats as blank and
                    // answers with a failure toast.
                    AutoSmsConfig.setAnsweredMessage(context, data.answeredCallSmsText ?: "")
                    
                    AutoSmsConfig.setUnansweredEnabled(context, data.missedCallSmsEnabled)
                    AutoSmsConfig.setUnansweredMessage(context, data.missedCallSmsText ?: "")
                    
                    // Main switch is on when any of the auto SMS types is enabled
                    val isAnyEnabled = data.answeredCallSmsEnabled || data.missedCallSmsEnabled
                    // Example: answered true and missed false give a master switch of true. Both
                    // false give false, so AutoSmsManager returns at its first check.
                    AutoSmsConfig.setAutoSmsEnabled(context, isAnyEnabled)
                    
                    onComplete?.invoke(true)
                } else {
                    // Disable auto SMS if retrieval fails
                    AutoSmsConfig.setAutoSmsEnabled(context, false)
                    onComplete?.invoke(false)
                }
            }

            override fun onFailure(call: Call<ApiResponse<CallSmsSettingsResponse>>, t: Throwable) {
                Log.e(TAG, "Error syncing SMS settings: ${t.localizedMessage}")
                // A network failure only logs and reports false. Unlike a bad response, it leaves
                // every cached setting, the master switch included, unchanged.
                onComplete?.invoke(false)
            }
        })
    }
}
