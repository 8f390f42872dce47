/*
 * Injects a script that wraps history.pushState and replaceState and listens for popstate. Each
 * client-side route change then dispatches a synthetic focus event and calls
 * window.__basinaReportScroll if the page defines it.
 */
package ir.valnelor.basina.web

import android.webkit.WebView

object SpaRouteChangeInjector {
    /**
     * The window flag makes reinjection harmless: a second run returns early, so the wrappers
     * never stack and each navigation notifies once.
     */
    private const val ROUTE_HOOK_SCRIPT = """
        (function() {
            if (window.__basinaRouteHookInstalled) return;
            window.__basinaRouteHookInstalled = true;
            function notifyRouteChange() {
                    window.dispatchEvent(new Event('focus'));
                    if (window.__basinaReportScroll) window.__basinaReportScroll();
                }
            var pushState = history.pushState;
            var replaceState = history.replaceState;
            history.pushState = function() {
                pushState.apply(history, arguments);
                notifyRouteChange();
            };
            history.replaceState = function() {
                replaceState.apply(history, arguments);
                notifyRouteChange();
            };
            window.addEventListener('popstate', notifyRouteChange);
        })();
    """

    fun inject(webView: WebView) {
        webView.evaluateJavascript(ROUTE_HOOK_SCRIPT.trimIndent(), null)
    }
}
