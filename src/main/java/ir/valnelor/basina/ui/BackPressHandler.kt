/*
 * Takes over the Back button for an activity that shows a WebView. register adds a callback tied
 * to the owner's lifecycle, so the dispatcher drops it when that lifecycle is destroyed. The
 * WebView is fetched through getWebView on every press, so a WebView that was replaced is still
 * the one used.
 */
package ir.valnelor.basina.ui

import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.LifecycleOwner

/**
 * Back goes back in the WebView's history; at its root the first Back shows the hint and a
 * second one within EXIT_WINDOW_MS closes the activity.
 */
class BackPressHandler(
    private val activity: ComponentActivity,
    private val getWebView: () -> WebView,
    private val exitHintMessage: String
) {
    /**
     * Starts at zero, so the first press at the root always falls outside the window and shows the
     * hint.
     */
    private var lastBackPressTime = 0L

    fun register(owner: LifecycleOwner) {
        activity.onBackPressedDispatcher.addCallback(owner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val webView = getWebView()
                // History comes first, and going back does not touch lastBackPressTime.
                if (webView.canGoBack()) {
                    webView.goBack()
                    return
                }
                val now = System.currentTimeMillis()
                // Example: a first press at 10 000 ms stores 10 000; a press at 11 500 is 1 500 ms
                // later and finishes the activity, while one at 12 500 is 2 500 ms later, shows
                // the hint again and restarts the window.
                if (now - lastBackPressTime < EXIT_WINDOW_MS) {
                    activity.finish()
                } else {
                    lastBackPressTime = now
                    Toast.makeText(activity, exitHintMessage, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    companion object {
        private const val EXIT_WINDOW_MS = 2_000L
    }
}
