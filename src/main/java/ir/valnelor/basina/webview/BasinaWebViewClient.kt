/*
 * Keeps Basina pages inside the WebView and hands other top-level navigations to external apps or
 * the browser. It also forwards the page-visible and load-finished events to the host's callbacks.
 */
package ir.valnelor.basina.webview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import ir.valnelor.basina.web.BasinaUrlPolicy
import ir.valnelor.basina.web.ExternalUrlLauncher

class BasinaWebViewClient(
    private val externalUrlLauncher: ExternalUrlLauncher,
    private val onPageVisible: () -> Unit,
    private val onPageFinished: () -> Unit
) : WebViewClient() {

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        onPageVisible()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished.invoke()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        // Navigations in iframes are never intercepted and always load in place.
        if (!request.isForMainFrame) return false
        if (BasinaUrlPolicy.isInternalBasinaUrl(url)) return false

        return when {
            // An app handler is tried first. Plain web links that no handler takes go to the
            // browser, and the browser call's result decides; any other scheme is left for the
            // WebView.
            externalUrlLauncher.tryLaunch(url) -> true
            url.startsWith("http://") || url.startsWith("https://") -> {
                externalUrlLauncher.openInBrowser(url)
            }

            else -> false
        }
    }
}
