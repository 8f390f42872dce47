/*
 * Version-check payload: status, versionCode as text, a force flag, and next-release details.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class AppUpdateData(
    @SerializedName("status") val status: String?,
    @SerializedName("versionCode") val versionCode: String?,
    @SerializedName("forceUpdate") val forceUpdate: Boolean?,
    @SerializedName("nextVersion") val nextVersion: AppUpdateNextVersion?
)
