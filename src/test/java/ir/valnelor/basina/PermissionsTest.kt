/*
 * Checks how MainActivity's WebChromeClient and its two JavaScript interfaces answer the page when
 * a runtime permission, a file pick or the auto-SMS service is involved. Each test launches the
 * activity and calls the client or interface directly. It then plays the system's part with
 * answerPermissions or receiveResult. Finally it inspects the page-facing callback, the last
 * permission prompt, or the services Robolectric saw started and stopped. PageRequest and
 * PageFiles play the page's side and record whatever answer they receive.
 */
package ir.valnelor.basina

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import androidx.appcompat.app.AlertDialog
import ir.valnelor.basina.autosms.AutoSmsConfig
import ir.valnelor.basina.autosms.AutoSmsService
import ir.valnelor.basina.web.AndroidBridge
import ir.valnelor.basina.web.AutoSmsJsInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /**
     * The three permissions the auto-SMS path asks for, in the order the activity requests them;
     * answerPermissions matches its results to them by index.
     */
    private val smsPermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS
    )

    /**
     * Holds the single granted resource or "denied"; it stays null if neither grant nor deny is
     * ever called.
     */
    private class PageRequest : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://panel.example/")
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = resources.single() }
        override fun deny() { answer = "denied" }
    }

    /**
     * Starts as an empty list rather than null, so a later null proves onReceiveValue was called
     * with null, which is how a declined or cancelled pick reaches the page.
     */
    private class PageFiles : ValueCallback<Array<Uri>> {
        var answer: List<Uri>? = listOf()
        override fun onReceiveValue(value: Array<Uri>?) { answer = value?.toList() }
    }

    /**
     * nextStartedService removes the entry it returns, so each call sees only services started
     * since the previous check.
     */
    private fun serviceStarted() = shadowOf(app).nextStartedService?.component?.className == AutoSmsService::class.java.name

    private fun serviceStopped() = shadowOf(app).nextStoppedService?.component?.className == AutoSmsService::class.java.name

    @Test
    fun fileChooserAnswersThePageOnEveryPath() {
        val activity = launchMain().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val media = Manifest.permission.READ_MEDIA_IMAGES
        // With the rationale flag set, the chooser first shows an explanation dialog, and its
        // buttons decide whether the permission prompt follows.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(media, true)
        // Opens the chooser with a fresh callback, which the client must accept by returning true.
        // It then optionally presses a dialog button and drains the looper before the caller
        // checks the answer.
        fun choose(onDialog: Int? = null) = PageFiles().also {
            assertTrue(chrome.onShowFileChooser(activity.webView(), it, null))
            if (onDialog != null) (ShadowDialog.getLatestDialog() as AlertDialog).getButton(onDialog).performClick()
            idle()
        }

        // Declining the explanation dialog answers the page with null, so the page's chooser is
        // not left waiting.
        val declined = choose(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(null, declined.answer)

        val one = choose(AlertDialog.BUTTON_POSITIVE)
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        // Once the media permission is granted, the activity goes on to open a system chooser for
        // the file.
        activity.answerPermissions(PackageManager.PERMISSION_GRANTED)
        val uri = Uri.parse("content://files/1")
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(uri), one.answer)

        val several = choose()
        // A multi-pick arrives as ClipData with no data URI; every item is passed on in order.
        val clip = ClipData.newRawUri("", uri).apply { addItem(ClipData.Item(Uri.parse("content://files/2"))) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(uri, Uri.parse("content://files/2")), several.answer)

        // Later picks go straight to the chooser because the permission is now held.
        val cancelled = choose()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, cancelled.answer)
    }

    @Test
    fun microphoneRequestFollowsThePermissionAnswer() {
        val activity = launchMain().get()
        val chrome = shadowOf(activity.webView()).webChromeClient
        val audio = Manifest.permission.RECORD_AUDIO
        // The first request prompts for RECORD_AUDIO, and the denial is passed to the page through
        // deny().
        val first = PageRequest().also { chrome.onPermissionRequest(it) }
        assertEquals(103, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals("denied", first.answer)

        // Asked again only where the system would show its prompt again.
        assertEquals("denied", PageRequest().also { chrome.onPermissionRequest(it) }.answer)
        // Setting the rationale flag makes the system willing to prompt again. The third request
        // therefore reaches the prompt and is granted with the single audio resource.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(audio, true)
        val second = PageRequest().also { chrome.onPermissionRequest(it) }
        activity.answerPermissions(PackageManager.PERMISSION_GRANTED)
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, second.answer)

        // Revoking the permission forces a fresh prompt. The page cancels before the answer
        // arrives, and the later grant must not reach the cancelled request.
        shadowOf(app).denyPermissions(audio)
        val cancelled = PageRequest().also { chrome.onPermissionRequest(it) }
        chrome.onPermissionRequestCanceled(cancelled)
        activity.answerPermissions(PackageManager.PERMISSION_GRANTED)
        assertEquals(null, cancelled.answer)
    }

    @Test
    fun autoSmsInterfaceStoresSettingsAndDrivesTheService() {
        val activity = launchMain().get()
        // Drains any stop recorded during launch so later checks see only this test's calls.
        serviceStopped()
        val page = shadowOf(activity.webView()).getJavascriptInterface("AndroidAutoSms") as AutoSmsJsInterface
        // Enabling without the SMS permissions stores the flag, but instead of starting the
        // service it prompts for all three permissions.
        page.setEnabled(true)
        assertTrue(page.isEnabled() && !page.hasPermissions())
        assertArrayEquals(smsPermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)

        page.setAnsweredMessage("ممنون از تماس شما")
        page.setUnansweredMessage("Missed you")
        page.setAnsweredEnabled(true)
        // The unanswered switch was never set, so it reads false, showing the two switches are
        // stored separately.
        assertEquals(listOf("ممنون از تماس شما", "Missed you", true, false),
            listOf(page.getAnsweredMessage(), page.getUnansweredMessage(), page.isAnsweredEnabled(), page.isUnansweredEnabled()))

        grant(*smsPermissions)
        // With the permissions held, enabling again starts the service; disabling then clears the
        // flag and stops it.
        page.setEnabled(true)
        assertTrue(page.hasPermissions() && serviceStarted())
        page.setEnabled(false)
        assertTrue(!page.isEnabled() && serviceStopped())

        page.requestIgnoreBatteryOptimization()
        val request = shadowOf(activity).nextStartedActivity
        // The battery screen is opened with a package: URI naming this app.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:${app.packageName}", request.action to request.dataString)
    }

    @Test
    fun appInterfaceReportsTheDeviceAndSwitchesTheSender() {
        val activity = launchMain().get()
        serviceStopped()
        val page = shadowOf(activity.webView()).getJavascriptInterface("AndroidApp") as AndroidBridge
        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("Pixel 7")
        // Before ANDROID_ID is stored the device id reads empty, and the model is the
        // manufacturer, capitalised, followed by the model name.
        assertEquals("" to "Google Pixel 7", page.getDeviceId() to page.getDeviceModel())

        // A sender switch from the page turns auto-SMS on both in AutoSmsConfig and in the
        // sms_settings preferences even without permissions, and prompts for them.
        page.onSenderStatusChanged(true)
        assertTrue(AutoSmsConfig.isAutoSmsEnabled(app))
        assertTrue(app.getSharedPreferences("sms_settings", 0).getBoolean("is_sms_sender_active", false))
        assertEquals(104, shadowOf(activity).lastRequestedPermission.requestCode)
        grant(*smsPermissions)
        // Once the permissions are granted, the same call starts the service; switching off clears
        // the config and stops it.
        page.onSenderStatusChanged(true)
        assertTrue(serviceStarted())
        page.onSenderStatusChanged(false)
        assertTrue(!AutoSmsConfig.isAutoSmsEnabled(app) && serviceStopped())

        // The id is read from Settings.Secure on each call, so a value stored after launch is
        // returned.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", page.getDeviceId())
    }

    @Test
    fun smsPermissionAnswerStartsTheServiceOnlyWhenAllAreGranted() {
        val activity = launchMain().get()
        val page = shadowOf(activity.webView()).getJavascriptInterface("AndroidAutoSms") as AutoSmsJsInterface
        page.setEnabled(true)
        // Only the second permission is refused, so the service stays off and a toast explains
        // why.
        activity.answerPermissions(0, PackageManager.PERMISSION_DENIED, 0)
        assertFalse(serviceStarted())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("پیامک خودکار"))
        // A new request asks only for what is still missing, here the call log permission alone.
        page.requestPermissions()
        assertArrayEquals(arrayOf(Manifest.permission.READ_CALL_LOG), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // With that granted all three are held, so this answer starts the service.
        activity.answerPermissions(PackageManager.PERMISSION_GRANTED)
        assertTrue(serviceStarted())
    }
}
