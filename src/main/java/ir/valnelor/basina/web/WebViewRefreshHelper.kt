/*
 * Reloads a page with no-cache request headers; the URL defaults to the WebView's current one, and
 * null does nothing.
 */
package ir.valnelor.basina.web

import android.webkit.WebView

object WebViewRefreshHelper {
    private val NO_CACHE_HEADERS = mapOf(
        "Cache-Control" to "no-cache",
        "Pragma" to "no-cache"
    )

    fun reloadBypassingCache(webView: WebView, url: String? = webView.url) {
        if (url == null) return

        webView.loadUrl(url, NO_CACHE_HEADERS)
    }
}
