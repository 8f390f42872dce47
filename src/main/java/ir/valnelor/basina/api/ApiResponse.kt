/*
 * Generic reply envelope: nullable success flag, message and code around a typed, nullable data
 * payload.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean?,
    @SerializedName("message") val message: String?,
    @SerializedName("code") val code: String?,
    @SerializedName("data") val data: T?
)
