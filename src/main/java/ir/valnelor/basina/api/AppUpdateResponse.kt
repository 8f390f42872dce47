/*
 * Version-check reply with a numeric status, message and nullable AppUpdateData, not the generic
 * ApiResponse.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class AppUpdateResponse(
    @SerializedName("status") val status: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: AppUpdateData?
)
