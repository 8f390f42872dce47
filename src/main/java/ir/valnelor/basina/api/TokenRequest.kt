/*
 * JSON body for sendToken carrying the Firebase token, uuid and version name, none nullable.
 */
package ir.valnelor.basina.api

import com.google.gson.annotations.SerializedName

data class TokenRequest(
    @SerializedName("firebaseToken") val firebaseToken: String,
    @SerializedName("uuid") val uuid: String,
    @SerializedName("versionName") val versionName: String
)
