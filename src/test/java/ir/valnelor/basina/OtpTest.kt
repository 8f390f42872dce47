/*
 * Drives the one-time-code flow end to end under Robolectric. The page's JavaScript bridge starts
 * a request, then a simulated SMS_RETRIEVED broadcast and consent result come back, and the test
 * checks which callback script the WebView was asked to evaluate. The scripts kept by
 * RecordingWebView are the only output observed, so each step must drain the main looper before
 * asserting. A second test pins down how SmsOtpParser picks the code out of a message text.
 */
package ir.valnelor.basina

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import ir.valnelor.basina.otp.AndroidOtpBridge
import ir.valnelor.basina.otp.SmsOtpParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OtpTest {

    @Test
    fun smsCodeReachesThePageAndEveryFailureCancels() {
        val activity = launchMain().get()
        val page = activity.webView().recorded()
        // The bridge is taken from the shadow under the name the page uses, so calls here go
        // through the exact object the activity registered.
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("AndroidOtpBridge") as AndroidOtpBridge
        // Plays Play Services' part, which holds the sender permission: the SMS arrived and the
        // consent screen is answered.
        grant(SmsRetriever.SEND_PERMISSION)
        // Runs one full consent round. requestOtp posts work that must run before the broadcast so
        // that something is listening. The loop then pumps tasks until the consent intent has been
        // started for result. Finally the given result code and SMS text are fed back as the
        // consent screen's answer.
        fun consent(id: String, result: Int, sms: String?) {
            bridge.requestOtp(id)
            shadowOf(activity.mainLooper).runOneTask()
            activity.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent.$id")))
            while (shadowOf(activity).peekNextStartedActivityForResult() == null) shadowOf(activity.mainLooper).runOneTask()
            val launched = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("consent.$id", launched.action)
            shadowOf(activity).receiveResult(launched, result, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms))
            idle()
        }

        // The message carries Persian digits, and the expected script shows they reach the page as
        // ASCII under the same request id.
        consent("otp_1", Activity.RESULT_OK, "کد ورود شما به باسینا: ۴۸۲۱۹۳")
        assertTrue(page.scripts.contains("if (window.__basinaReceiveOtp) { window.__basinaReceiveOtp('otp_1', '482193'); }"))
        // A declined consent screen with no SMS must end in the cancel callback for that id.
        consent("otp_2", Activity.RESULT_CANCELED, null)
        assertTrue(page.scripts.any { it.contains("__basinaCancelOtp('otp_2', 'User declined consent dialog')") })

        // Without Play Services the start itself fails, later and off the main thread.
        bridge.requestOtp("otp_3")
        // Polling is needed because this failure is reported from another thread; only the start
        // of the reason is matched.
        until { page.scripts.any { it.contains("__basinaCancelOtp('otp_3', '17: API: SmsRetriever.API is not available") } }
        // Cancelling straight after the start, before the looper runs, still yields a cancel
        // callback for that id with its own reason.
        bridge.requestOtp("otp_4")
        bridge.cancelOtp("otp_4")
        idle()
        assertTrue(page.scripts.any { it.contains("__basinaCancelOtp('otp_4', 'Listening cancelled')") })
    }

    @Test
    fun parserRules() {
        // With two four-digit runs, the later one after '#' is chosen.
        assertEquals("1234", SmsOtpParser.parseOtp("code 5555 #1234"))
        // The run after 'Ref' is passed over for the one after 'code:'.
        assertEquals("5555", SmsOtpParser.parseOtp("Ref 20240101 your code: 5555"))
        // A nine-digit run is not taken, so the shorter run after it is.
        assertEquals("4821", SmsOtpParser.parseOtp("Ref 123456789, 4821"))
        // Arabic-Indic digits are converted too, and a five-digit code is accepted.
        assertEquals("90817", SmsOtpParser.parseOtp("رمز یکبار مصرف: ٩٠٨١٧"))
        // No code comes from a lone nine-digit run, from three digits or from blank text.
        assertEquals(listOf(null, null, null), listOf("code 123456789", "123", " ").map { SmsOtpParser.parseOtp(it) })
    }
}
