/*
 * Provides shared Robolectric helpers for the activity tests. They launch MainActivity, reach its
 * WebView and recording shadow, grant permissions, answer permission prompts and drain the main
 * looper. answerPermissions reads the prompt from the activity started for result, so it must
 * follow a permission request by the activity. until exists for answers posted from background
 * threads, which a single idle can miss.
 */
package ir.valnelor.basina

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script a WebView evaluates, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Grows for the life of the WebView and is never cleared, so tests match with contains or any
     * rather than looking at the latest script.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling the base keeps Robolectric's own record of the last evaluated script.
        super.evaluateJavascript(script, callback)
    }
}

/** One local server for both backends, set before RetrofitClient is first read. */
val server by lazy {
    // Lazy, so the server starts once per process on first use. Both base URLs point at the same
    // root, so one queue of responses serves both backends.
    MockWebServer().also {
        it.start()
        System.setProperty("basina.coreBaseUrl", it.url("/").toString())
        System.setProperty("basina.strapiBaseUrl", it.url("/").toString())
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/**
 * setup() takes the activity through create, start, resume and visible, so the WebView and its
 * interfaces exist on return.
 */
fun launchMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.webView(): WebView = requireViewById(R.id.webView)

fun WebView.recorded(): RecordingWebView = Shadow.extract(this)

/** Answers the activity's open permission prompt as the system does; granted ones are then held. */
fun Activity.answerPermissions(vararg results: Int) {
    val prompt = shadowOf(this).nextStartedActivityForResult.intent
    // Results pair with names by index, so fewer results than names throws. For example, results
    // (0, -1, 0) over three names grant the first and third.
    val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    names.filterIndexed { i, _ -> results[i] == PackageManager.PERMISSION_GRANTED }.forEach { grant(it) }
    val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
    // The reply repeats the prompt's names beside the results, and RESULT_OK is used even when
    // every permission is denied.
    shadowOf(this).receiveResult(prompt, Activity.RESULT_OK, answer)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds, for answers that come from other threads. */
fun until(condition: () -> Boolean) {
    // 300 rounds with 10 ms sleeps give other threads about three seconds. The looper is idled
    // before each check so answers posted to it have run.
    repeat(300) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}
