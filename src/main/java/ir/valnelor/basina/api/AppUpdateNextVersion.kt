/*
 * Next release's version label and download link; either is null when absent.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class AppUpdateNextVersion(
    @SerializedName("version") val version: String?,
    @SerializedName("downloadLink") val downloadLink: String?
)
