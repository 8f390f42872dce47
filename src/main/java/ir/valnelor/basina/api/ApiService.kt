/*
 * Declares the Retrofit endpoints for token upload, per-device call and SMS settings, and an app
 * version check. Each method returns an unexecuted Call, so the caller chooses whether to run it
 * synchronously or queue it. All three send the same three fixed headers.
 */
package ir.valnelor.basina.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @Headers(
        "Content-Type: application/json",
        "X-Source: webview",
        "X-Service-Name: basina"
    )
    /**
     * The Void response type drops any body, so only the status is left to check.
     */
    @POST("api/twa")
    fun sendToken(@Body request: TokenRequest): Call<Void>

    @Headers(
        "Content-Type: application/json",
        "X-Source: webview",
        "X-Service-Name: basina"
    )
    @GET("public/doctor-place-call-sms-settings/{deviceId}")
    fun getCallSmsSettings(@Path("deviceId") deviceId: String): Call<ApiResponse<CallSmsSettingsResponse>>

    @Headers(
        "Content-Type: application/json",
        "X-Source: webview",
        "X-Service-Name: basina"
    )
    /**
     * os and appName have defaults, so Kotlin callers usually pass only versionName.
     */
    @GET("api/application/version-check")
    fun checkUpdate(
        @Query("versionName") versionName: String,
        @Query("os") os: String = "Android",
        @Query("appName") appName: String = "BasinaDoctor"
    ): Call<AppUpdateResponse>
}
