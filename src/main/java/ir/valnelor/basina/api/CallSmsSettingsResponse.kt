/*
 * Per-device settings that say whether an SMS follows answered or missed calls, and its text. A
 * field missing from the JSON reads as false or null.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class CallSmsSettingsResponse(
    @SerializedName("deviceId") val deviceId: String?,
    @SerializedName("answeredCallSmsEnabled") val answeredCallSmsEnabled: Boolean = false,
    @SerializedName("answeredCallSmsText") val answeredCallSmsText: String? = null,
    @SerializedName("missedCallSmsEnabled") val missedCallSmsEnabled: Boolean = false,
    @SerializedName("missedCallSmsText") val missedCallSmsText: String? = null
)
