/*
 * Checks the main screen under Robolectric. It covers the launcher's notification prompt and
 * hand-off, the URL loaded on first and later launches and for deep links, and where link clicks
 * go. It also covers what happens when the page is ready, pull to refresh, Back, system-bar
 * padding, and how SMS sent status reaches the page. loaded reads the URL the WebView's shadow
 * last loaded, and request builds a main-frame GET with a gesture for the client's URL override.
 */
package ir.valnelor.basina

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import android.view.View
import android.webkit.WebResourceRequest
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.valnelor.basina.autosms.SmsSentReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import panel.basina.basina.PermissionLauncherActivity

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The !! makes a test fail at once when nothing was loaded, instead of comparing null.
     */
    private fun loaded(activity: MainActivity) = shadowOf(activity.webView()).lastLoadedUrl!!

    /**
     * Only the URL varies and the other fields stay fixed, so shouldOverrideUrlLoading decides by
     * URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherAsksForNotificationsThenOpensMainActivity() {
        // Whether the prompt is denied or granted, the launcher starts MainActivity, finishes and
        // shows a toast.
        for (result in intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val launcher = Robolectric.buildActivity(PermissionLauncherActivity::class.java).setup().get()
            val asked = shadowOf(launcher).lastRequestedPermission
            // Request code 101, with notifications as the only permission asked for.
            assertEquals(101, asked.requestCode)
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
            launcher.answerPermissions(result)
            assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
            assertTrue(launcher.isFinishing && ShadowToast.getLatestToast() != null)
        }
        // An earlier denial, for which the system shows the rationale, goes straight on.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val launcher = Robolectric.buildActivity(PermissionLauncherActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun launchUrlMarksFirstLaunchAndKeepsTheUuid() {
        // Two launches in a row: the first counts as an install run, tagged with the version as
        // v1_0; the second counts as a returning user with no content tag. The uuid stays the same
        // across both.
        val first = Uri.parse(loaded(launchMain().get()))
        val later = Uri.parse(loaded(launchMain().get()))
        assertEquals("panel.example", first.host)
        assertEquals("install_run", first.getQueryParameter("utm_campaign"))
        assertEquals("v1_0", first.getQueryParameter("utm_content"))
        assertEquals("user_retention", later.getQueryParameter("utm_campaign"))
        assertEquals(null, later.getQueryParameter("utm_content"))
        assertEquals(first.getQueryParameter("uuid"), later.getQueryParameter("uuid"))
    }

    @Test
    fun deepLinksKeepTheirQueryAndOtherHostsFallBack() {
        // A link on the panel host keeps its path and its own page parameter, but the utm_source
        // it brought is replaced by android_app.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/visits?page=2&utm_source=sms"))
        val controller = launchMain(link)
        val tracked = Uri.parse(loaded(controller.get()))
        assertEquals("/visits", tracked.path)
        assertEquals("2", tracked.getQueryParameter("page"))
        assertEquals("android_app", tracked.getQueryParameter("utm_source"))
        // The link's own parameters come first, then uuid and the utm ones in a fixed order, with
        // utm_source only once.
        assertEquals(listOf("page", "uuid", "utm_source", "utm_medium", "utm_campaign", "utm_content"), tracked.queryParameterNames.toList())

        val other = Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x"))
        // A link to another host gives way to EXTRA_URL when one is present, and the load asks for
        // no caching.
        controller.newIntent(other.putExtra(MainActivity.EXTRA_URL, "https://panel.example/extra"))
        assertEquals("https://panel.example/extra", loaded(controller.get()))
        assertEquals("no-cache", shadowOf(controller.get().webView()).lastAdditionalHttpHeaders["Cache-Control"])

        // Without the extra, another host falls back to the usual launch URL, here the
        // returning-user one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")))
        assertTrue(loaded(controller.get()).contains("utm_campaign=user_retention"))
    }

    @Test
    fun linksLeaveTheWebViewByScheme() {
        val activity = launchMain().get()
        val client = shadowOf(activity.webView()).webViewClient
        // Links on the panel host stay in the WebView: the override returns false and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("https://panel.example/a")))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // tel opens the dialer, while mailto and other hosts are handed to the system with VIEW;
        // the URL is passed on unchanged as data.
        val expected = mapOf(
            "tel:02155550100" to Intent.ACTION_DIAL,
            "mailto:a@b.example" to Intent.ACTION_VIEW,
            "https://other.example/doc" to Intent.ACTION_VIEW
        )
        for ((url, action) in expected) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView(), request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(action to url, started.action to started.dataString)
        }
    }

    @Test
    fun pageReadyInjectsScriptsAndRevealsTheWebView() {
        val activity = launchMain().get()
        val webView = activity.webView()
        val overlay = activity.findViewById<View>(R.id.loadingOverlay)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Before the page is ready, the overlay covers a fully transparent WebView.
        assertEquals(View.VISIBLE to 0f, overlay.visibility to webView.alpha)
        // Set on purpose, so the test can see that the page-ready path stops the refresh.
        swipe.isRefreshing = true
        shadowOf(webView).webViewClient.onPageFinished(webView, loaded(activity))
        val scripts = webView.recorded().scripts.joinToString()
        // The three marker names show that the scroll tracker, the route hook and the OTP script
        // were all evaluated.
        for (marker in listOf("__basinaScrollTrackerInstalled", "__basinaRouteHookInstalled", "__basinaWebOtpInstalled")) {
            assertTrue(marker, scripts.contains(marker))
        }
        assertEquals(View.GONE to 1f, overlay.visibility to webView.alpha)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun pullIsEnabledAtTheTopAndReloadsWithoutCache() {
        val activity = launchMain().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("BasinaAndroid")
        // The method is reached by reflection, because the test has no type for the bridge object.
        val setPageAtTop = bridge.javaClass.getMethod("setPageAtTop", Boolean::class.java).apply { isAccessible = true }
        // Pull starts disabled and follows what the page reports about being at the top.
        assertFalse(swipe.isEnabled)
        setPageAtTop.invoke(bridge, true)
        idle()
        assertTrue(swipe.isEnabled)
        setPageAtTop.invoke(bridge, false)
        idle()
        assertFalse(swipe.isEnabled)

        val url = loaded(activity)
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh reloads the same URL, with no-cache headers.
        assertEquals(url, loaded(activity))
        assertEquals("no-cache", shadowOf(activity.webView()).lastAdditionalHttpHeaders["Pragma"])
    }

    @Test
    fun backGoesBackThenNeedsASecondPressToExit() {
        val activity = launchMain().get()
        shadowOf(activity.webView()).setCanGoBack(true)
        // With history, Back goes back once and does nothing more.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)

        shadowOf(activity.webView()).setCanGoBack(false)
        // At the root the first press only shows the exit hint; the second comes right after, well
        // inside two seconds, and finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("برای خروج، دوباره دکمه بازگشت را بزنید.", ShadowToast.getTextOfLatestToast())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rootIsPaddedBySystemBars() {
        // The root is the first child of the content frame, the view that receives the bar
        // padding.
        val root = launchMain().get().findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) }
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(listOf(0, 63, 0, 126), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun sentStatusReachesThePage() {
        val webView = launchMain().get().webView()
        // One success and one radio-off failure, each sent as an ordered broadcast with its result
        // code, the way sent intents report back.
        for (code in intArrayOf(Activity.RESULT_OK, SmsManager.RESULT_ERROR_RADIO_OFF)) {
            // setPackage keeps the broadcast within the app.
            val sent = Intent(SmsSentReceiver.ACTION_SMS_SENT).setPackage(app.packageName)
                .putExtra(SmsSentReceiver.EXTRA_PHONE_NUMBER, "09121234567")
            app.sendOrderedBroadcast(sent, null, null, null, code, null, null)
            idle()
        }
        val scripts = webView.recorded().scripts
        // Success reaches the page as a call to window.onAutoSmsStatus with true and the success
        // label, guarded so a page without that function ignores it.
        assertTrue(scripts.contains("if (window.onAutoSmsStatus) { window.onAutoSmsStatus('09121234567', true, 'موفق'); }"))
        // The failure, sent last, reaches the page with false and that code's error text, and a
        // toast is shown as well.
        assertTrue(scripts.last().contains("onAutoSmsStatus('09121234567', false, 'آنتن تلفن خاموش است"))
        assertNotEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
