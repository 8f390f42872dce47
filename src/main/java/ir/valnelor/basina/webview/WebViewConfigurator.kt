/*
 * Applies the WebView's appearance and settings, then returns a pull-to-refresh controller that is
 * already attached.
 */
package ir.valnelor.basina.webview

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

object WebViewConfigurator {

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun configure(
        webView: WebView,
        swipeRefresh: SwipeRefreshLayout,
        onRefresh: () -> Unit
    ): PullToRefreshController {
        webView.setBackgroundColor(Color.WHITE)
        webView.setLayerType(View.LAYER_TYPE_NONE, null)
        // The WebView starts fully transparent; nothing here restores alpha, so the caller must
        // reveal it.
        webView.alpha = 0f

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Caching is off, so every load goes to the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Compatibility mode lets some insecure subresources load on secure pages.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        return PullToRefreshController(webView, swipeRefresh, onRefresh).also {
            // Attaching before the controller is returned registers the bridge before the caller
            // loads any page.
            it.attach()
        }
    }
}
