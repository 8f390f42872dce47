package ir.valnelor.basina

import android.app.Application
import android.content.Intent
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
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** One local server for both backends, set before RetrofitClient is first read. */
val server = MockWebServer().also {
    it.start()
    System.setProperty("basina.coreBaseUrl", it.url("/").toString())
    System.setProperty("basina.strapiBaseUrl", it.url("/").toString())
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

fun launchMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

fun MainActivity.webView(): WebView = findViewById(R.id.webView)

fun WebView.recorded(): RecordingWebView = Shadow.extract(this)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds, for answers that come from other threads. */
fun until(condition: () -> Boolean) {
    repeat(300) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}
