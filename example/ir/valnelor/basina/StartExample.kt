/*
 * Starts the app the way its host would and prints what happens at each step. It fixes the device
 * id, resolves and launches the launcher activity, and grants whatever that activity asked for. It
 * then launches the activity the launcher handed on, optionally turned into a deep link from the
 * basina.link system property, and plays the WebView's load events. Last it follows the auto SMS
 * path: either the service was stopped, or permissions are granted and the started service is
 * built and run in the foreground. Each step reads shadow state the previous step left, so the
 * order of steps matters.
 */
package ir.valnelor.basina

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import ir.valnelor.basina.autosms.AutoSmsConfig
import ir.valnelor.basina.autosms.AutoSmsService
import ir.valnelor.basina.autosms.CallStateReceiver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start in its host, Robolectric, as `bash run.sh [link]` runs it against the backend
 * stand-in. Not a test: it asserts nothing. It does the host's part only (the device's id, the
 * user's answers to prompts, the page's load events, running the service the app starts) and
 * prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    /**
     * Builds and sets up whatever activity class the intent names, so the launcher and the
     * activity it hands on are started the same way; the intent must carry an explicit component,
     * or the !! throws.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test
    fun start() {
        // A fixed device id keeps the id the app reads, and the settings path it requests with it,
        // the same on every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "stub-device-1")

        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Resolves the launcher entry that the package declares instead of naming a class, so
        // whichever activity is the launcher gets started.
        val entry = app.packageManager.resolveActivity(home, 0)!!.activityInfo
        val launcher = launch(home.setClassName(entry.packageName, entry.name))
        // Null when the launcher requested nothing, as when the rationale flag sends it straight
        // on (MainScreenTest shows that case); only then are no answers given.
        val asked = shadowOf(launcher).lastRequestedPermission?.requestedPermissions?.toList()
        println("launcher ${entry.name} asked for $asked")
        if (asked != null) launcher.answerPermissions(PackageManager.PERMISSION_GRANTED)
        println("launcher said \"${ShadowToast.getTextOfLatestToast()}\" and is finishing: ${launcher.isFinishing}")

        // Reading nextStartedActivity consumes it, so it is read once and kept.
        val handedOn = shadowOf(launcher).nextStartedActivity
        // An unset or blank property leaves the handed-on intent as it is; otherwise it becomes a
        // VIEW intent for that link, still aimed at the same class, the way a deep link arrives.
        System.getProperty("basina.link").orEmpty().ifBlank { null }?.let {
            handedOn.setAction(Intent.ACTION_VIEW).data = Uri.parse(it)
        }
        val main = launch(handedOn)
        val webView = main.requireViewById<WebView>(R.id.webView)
        val url = shadowOf(webView).lastLoadedUrl
        // The shadow WebView loads nothing, so the client's commit and finish callbacks are called
        // by hand with the URL last loaded; the finish callback is the one that injects scripts
        // and reveals the page.
        shadowOf(webView).webViewClient.run {
            onPageCommitVisible(webView, url)
            onPageFinished(webView, url)
        }
        println("${main.javaClass.name} loaded $url")
        // A null class name means the page got no interface under that name.
        for (name in listOf("AndroidAutoSms", "AndroidApp", "AndroidOtpBridge", "BasinaAndroid")) {
            println("JavaScript interface window.$name: ${shadowOf(webView).getJavascriptInterface(name)?.javaClass?.name}")
        }
        // Alpha 1 is the value revealWebContent sets once the page is ready; before that the
        // WebView sits at alpha 0.
        println("page shown: ${webView.alpha == 1f}, scripts evaluated: ${webView.recorded().scripts.size}")

        var stopped = false
        // Two exits: the main activity requested permissions, or a service was stopped, which is
        // what the sync does when the backend turns auto SMS off. Because || short-circuits, the
        // also block runs only when no permission was requested, so stopped is true only for the
        // second exit.
        until { shadowOf(main).lastRequestedPermission != null || (shadowOf(app).nextStoppedService != null).also { stopped = it } }
        println("auto SMS synced from the stand-in: on=${AutoSmsConfig.isAutoSmsEnabled(app)}, " +
            "answered=${AutoSmsConfig.isAnsweredEnabled(app)} \"${AutoSmsConfig.getAnsweredMessage(app)}\", " +
            "missed=${AutoSmsConfig.isUnansweredEnabled(app)} \"${AutoSmsConfig.getUnansweredMessage(app)}\"")
        // Returning the Unit of println ends the run right after the message.
        if (stopped) return println("auto SMS service: stopped")

        println("auto SMS asked for ${shadowOf(main).lastRequestedPermission.requestedPermissions.toList()}")
        // Three grants, one for each permission AutoSmsPermissionHelper can ask for; its
        // onPermissionsResult starts the service only when every result is granted and auto SMS is
        // on.
        main.answerPermissions(*IntArray(3) { PackageManager.PERMISSION_GRANTED })
        val started = shadowOf(app).nextStartedService ?: return println("auto SMS service: not started")
        // A service started through the context is only recorded, so its intent is given to a
        // built service, which is then created and given one start command.
        val service = Robolectric.buildService(AutoSmsService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(shadowOf(service).lastForegroundNotification)
        // A registered CallStateReceiver is the sign that the service is listening for call
        // states.
        val listening = shadowOf(app).registeredReceivers.any { it.broadcastReceiver is CallStateReceiver }
        println("auto SMS service: foreground \"${notification.contentTitle}\", listening to calls: $listening")
    }
}
