/*
 * Checks auto SMS end to end under Robolectric. It covers the settings sync that turns the feature
 * on or off from the backend's reply, and the foreground service with its call receiver. It also
 * checks the texts sent after answered and missed calls with their sent status, the sending rules
 * for numbers, long or blank texts and SIM choice, and the two backend calls. configure prepares a
 * phone that can send, call feeds phone-state broadcasts straight to CallStateReceiver, and
 * lastText reads what the SMS shadow last recorded.
 */
package ir.valnelor.basina

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import ir.valnelor.basina.api.AppUpdateData
import ir.valnelor.basina.api.AppUpdateNextVersion
import ir.valnelor.basina.api.AppUpdateResponse
import ir.valnelor.basina.api.RetrofitClient
import ir.valnelor.basina.api.TokenRequest
import ir.valnelor.basina.autosms.AutoSmsConfig
import ir.valnelor.basina.autosms.AutoSmsManager
import ir.valnelor.basina.autosms.AutoSmsService
import ir.valnelor.basina.autosms.CallStateReceiver
import ir.valnelor.basina.autosms.SmsSentReceiver
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class AutoSmsTest {
    /**
     * Fetched anew on each use from the default SmsManager's shadow; texts sent through another
     * subscription's manager are not seen here.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

    /** A phone that can send SMS, with auto SMS on for both kinds of call. */
    private fun configure(answered: String = "Thanks for calling", missed: String = "Sorry we missed you") {
        // Turns on the messaging feature, so the device counts as able to send SMS.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // Robolectric has no SMS service; this one answers every call with a default.
        val iSms = Class.forName("com.android.internal.telephony.ISms")
        val binder = Binder()
        // Every method of the proxy returns, by its return type, the shared binder for IBinder, 1
        // for int, false for boolean and null for any other type.
        val service = Proxy.newProxyInstance(iSms.classLoader, arrayOf(iSms)) { _, method, _ ->
            mapOf(IBinder::class.java to binder, Int::class.java to 1, Boolean::class.java to false)[method.returnType]
        }
        @Suppress("UNCHECKED_CAST")
        ShadowServiceManager.addBinderService("isms", iSms as Class<IInterface>, service as IInterface)
        AutoSmsConfig.setAutoSmsEnabled(app, true)
        AutoSmsConfig.setAnsweredEnabled(app, true)
        AutoSmsConfig.setAnsweredMessage(app, answered)
        AutoSmsConfig.setUnansweredEnabled(app, true)
        AutoSmsConfig.setUnansweredMessage(app, missed)
    }

    /**
     * Each state goes, in the given order and synchronously, to a fresh receiver with the same
     * number. Ringing, offhook, idle ends as an answered call; ringing, idle ends as a missed one.
     */
    private fun call(number: String, vararg states: String) = states.forEach {
        CallStateReceiver().onReceive(app, Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, it).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
    }

    /**
     * Number and text of the last single-part text, or null when none was sent.
     */
    private fun lastText() = sms.lastSentTextMessageParams?.let { it.destinationAddress to it.text }

    @Test
    fun settingsSyncFollowsTheBackend() {
        // The device id becomes the last segment of the settings request's path, as the path check
        // shows.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-7")
        grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS)
        server.enqueue(MockResponse().setBody("""{"success":true,"message":"ok","code":"200","data":{"deviceId":"device-7",
            "answeredCallSmsEnabled":false,"answeredCallSmsText":"Thanks","missedCallSmsEnabled":true,"missedCallSmsText":"Sorry"}}"""))
        // Launching the main activity triggers the sync, which reads the queued reply.
        launchMain()
        until { shadowOf(app).peekNextStartedService() != null }
        assertEquals("/public/doctor-place-call-sms-settings/device-7", server.takeRequest().path)
        assertEquals(AutoSmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The reply's fields land in the config as sent, and the feature as a whole counts as on.
        assertEquals(listOf(true, false, "Thanks", true, "Sorry"), listOf(
            AutoSmsConfig.isAutoSmsEnabled(app), AutoSmsConfig.isAnsweredEnabled(app), AutoSmsConfig.getAnsweredMessage(app),
            AutoSmsConfig.isUnansweredEnabled(app), AutoSmsConfig.getUnansweredMessage(app)))

        // A 404 with success false goes the other way through the same launch: the feature is
        // turned off and the service is stopped.
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"success":false,"message":"unknown device"}"""))
        launchMain()
        until { shadowOf(app).nextStoppedService != null }
        server.takeRequest()
        assertFalse(AutoSmsConfig.isAutoSmsEnabled(app))
    }

    @Test
    fun serviceRunsInTheForegroundAndHandlesCalls() {
        val controller = Robolectric.buildService(AutoSmsService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        // Notification id 1001 and this fixed title are what the service shows in the foreground.
        assertEquals(1001, service.lastForegroundNotificationId)
        assertEquals("سامانه پیامک خودکار باسینا", shadowOf(service.lastForegroundNotification).contentTitle)
        configure()
        // Goes through the system's broadcast, so it reaches the receiver the service registered;
        // ringing then idle is a missed call.
        for (state in listOf(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE)) {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "09121110000"))
            idle()
        }
        assertEquals("09121110000" to "Sorry we missed you", lastText())
        // Destroying the service must also unregister its call receiver.
        controller.destroy()
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is CallStateReceiver })
    }

    @Test
    fun callsEndWithTheirTextAndTheSentStatusComesBack() {
        configure()
        // Spaces are stripped and the plus is kept: +98 912 123 4567 becomes +989121234567.
        // Ringing, offhook, idle gets the answered text.
        call("+98 912 123 4567", TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("+989121234567" to "Thanks for calling", lastText())
        var status: Pair<String, Boolean>? = null
        // The listener receives the number and whether sending worked; its third argument is
        // ignored here.
        SmsSentReceiver.onSmsStatusListener = { phone, ok, _ -> status = phone to ok }
        // Fires the sent intent that came with the text, with RESULT_OK, as the radio does after
        // sending.
        sms.lastSentTextMessageParams.sentIntent.send(app, Activity.RESULT_OK, null)
        idle()
        assertEquals("+989121234567" to true, status)

        // With no offhook state, the call counts as missed and gets the missed text, sent to the
        // number with its spaces removed.
        call("0912 765 4321", TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("09127654321" to "Sorry we missed you", lastText())
    }

    @Test
    fun sendingRules() {
        // Brackets, spaces and hyphens are dropped: (021) 555-0100 gives 0215550100.
        assertEquals("0215550100", AutoSmsManager.normalizePhoneNumber("(021) 555-0100"))
        // Too few digits after stripping, or nothing at all, gives null.
        assertEquals(listOf(null, null), listOf(AutoSmsManager.normalizePhoneNumber("+98 12"), AutoSmsManager.normalizePhoneNumber(" ")))

        // 200 characters do not fit one part; the blank missed text is used further down.
        configure(answered = "x".repeat(200), missed = " ")
        AutoSmsManager.sendAnsweredSms(app, "09120000001")
        val multipart = sms.lastSentMultipartTextMessageParams
        assertEquals("09120000001", multipart.destinationAddress)
        // The parts, joined, give back the exact text, so splitting loses nothing.
        assertTrue(multipart.parts.size > 1 && multipart.parts.joinToString("") == "x".repeat(200))

        sms.clearLastSentMultipartTextMessageParams()
        // The same number written with hyphens normalizes to the one just texted, and no second
        // text goes out.
        AutoSmsManager.sendAnsweredSms(app, "0912-000-0001")
        assertEquals(null, sms.lastSentMultipartTextMessageParams)

        // A blank missed text and a caller reported as Unknown both send nothing; each shows a
        // toast instead, two in all, and the latest is the Unknown caller's.
        AutoSmsManager.sendUnansweredSms(app, "09120000002")
        AutoSmsManager.sendAnsweredSms(app, "Unknown")
        idle()
        assertEquals(null, lastText())
        val toasts = ShadowToast.shownToastCount() to ShadowToast.getTextOfLatestToast()
        assertEquals(2, toasts.first)
        assertTrue(toasts.second.contains("مخفی"))

        // With subscription 2 chosen, the text goes through that SIM's manager, and the default
        // one records nothing.
        AutoSmsConfig.setSimSubscriptionId(app, 2)
        AutoSmsConfig.setAnsweredMessage(app, "Thanks")
        AutoSmsManager.sendAnsweredSms(app, "09120000003")
        val simTwo = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(2))
        assertEquals("09120000003", simTwo.lastSentTextMessageParams.destinationAddress)
        assertEquals(null, lastText())
    }

    @Test
    fun backendCallsSendAndParse() {
        // An empty reply with status 200 is enough for sendToken to count as successful.
        server.enqueue(MockResponse())
        assertTrue(RetrofitClient.apiService.sendToken(TokenRequest("tok", "u-1", "1.0")).execute().isSuccessful)
        val sent = server.takeRequest()
        assertEquals("POST /api/twa", "${sent.method} ${sent.path}")
        // The body is the token request as JSON, with its fields in constructor order; the call
        // also carries both source headers.
        assertEquals("""{"firebaseToken":"tok","uuid":"u-1","versionName":"1.0"}""", sent.body.readUtf8())
        assertEquals("webview" to "basina", sent.getHeader("X-Source") to sent.getHeader("X-Service-Name"))

        server.enqueue(MockResponse().setBody("""{"status":200,"message":"ok","data":{"status":"update","versionCode":"7",
            "forceUpdate":true,"nextVersion":{"version":"1.1","downloadLink":"https://panel.example/app.apk"}}}"""))
        val update = RetrofitClient.apiService.checkUpdate("1.0").execute().body()
        // The version check sends the version name along with fixed os and appName query
        // parameters.
        assertEquals("/api/application/version-check?versionName=1.0&os=Android&appName=BasinaDoctor", server.takeRequest().path)
        val next = AppUpdateNextVersion("1.1", "https://panel.example/app.apk")
        // The nested reply parses into data objects equal to the expected ones, so the response
        // types compare by value.
        assertEquals(AppUpdateResponse(200, "ok", AppUpdateData("update", "7", true, next)), update)
    }
}
