/*
 * Turns on pull-to-refresh over a WebView only while a script injected into the page reports that
 * the page is scrolled to the top. attach configures the SwipeRefreshLayout and registers the
 * JavaScript bridge. injectScrollTracker is then called on a loaded page to install the script,
 * which reports through the bridge on scroll and touch events. The bridge stores the flag on its
 * own thread and posts the enable update to the main thread.
 */
package ir.valnelor.basina.webview

import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ir.valnelor.basina.R

class PullToRefreshController(
    private val webView: WebView,
    private val swipeRefresh: SwipeRefreshLayout,
    private val onRefresh: () -> Unit
) {

    /**
     * Bridge calls arrive off the main thread, so view changes are posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Written from the JavaScript bridge thread and read on the main thread. False until the page
     * script first reports, so that its first report of top enables the pull.
     */
    @Volatile
    private var pageAtTop: Boolean = false

    fun attach() {
        // Converts the trigger distance to pixels; at density 2.0, 140dp becomes 280 px.
        val pullDistance = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            TRIGGER_DISTANCE_DP,
            webView.resources.displayMetrics
        ).toInt()

        swipeRefresh.setDistanceToTriggerSync(pullDistance)
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        // Pulling stays disabled until the script first reports that the page is at the top.
        swipeRefresh.isEnabled = false

        swipeRefresh.setOnRefreshListener { onRefresh() }

        // Returning true means the child can still scroll up, which blocks the pull. Before any
        // at-top report this always blocks, and after one the WebView's own scroll position still
        // has a say.
        swipeRefresh.setOnChildScrollUpCallback { _, _ ->
            if (!pageAtTop) true else webView.canScrollVertically(-1)
        }

        // The name must match the window.BasinaAndroid object the script checks for, or report
        // does nothing.
        webView.addJavascriptInterface(ScrollTopBridge(), JS_INTERFACE_NAME)
    }

    fun injectScrollTracker() {
        // A global flag in the script keeps repeated injection on one page from adding duplicate
        // listeners.
        webView.evaluateJavascript(SCROLL_TRACKER_SCRIPT, null)
    }

    private fun updateSwipeRefreshEnabled() {
        mainHandler.post {
            // Evaluated when it runs on the main thread, so an ongoing refresh keeps pulling
            // disabled.
            swipeRefresh.isEnabled = pageAtTop && !swipeRefresh.isRefreshing
        }
    }

    private inner class ScrollTopBridge {

        @JavascriptInterface
        fun setPageAtTop(atTop: Boolean) {
            // Repeated reports of the same state are ignored, so scroll events do not flood the
            // main thread with posts.
            if (pageAtTop == atTop) return
            pageAtTop = atTop
            updateSwipeRefreshEnabled()
        }
    }

    companion object {
        private const val JS_INTERFACE_NAME = "BasinaAndroid"

        private const val TRIGGER_DISTANCE_DP = 140f

        /**
         * The page counts as at the top only if the window is scrolled 5px or less and no
         * scrollable element is scrolled past 5px. For example, an inner div with scrollTop 10
         * reports false.
         */
        private val SCROLL_TRACKER_SCRIPT = """
            (function() {
                if (window.__basinaScrollTrackerInstalled) return;
                window.__basinaScrollTrackerInstalled = true;

                function pageIsAtTop() {
                    var winY = window.scrollY
                        || document.documentElement.scrollTop
                        || document.body.scrollTop
                        || 0;
                    if (winY > 5) return false;

                    var nodes = document.querySelectorAll('div, main, section, article, body, html');
                    for (var i = 0; i < nodes.length; i++) {
                        var el = nodes[i];
                        if (el.scrollHeight > el.clientHeight + 1 && el.scrollTop > 5) {
                            return false;
                        }
                    }
                    return true;
                }

                function report() {
                    if (window.BasinaAndroid && window.BasinaAndroid.setPageAtTop) {
                        BasinaAndroid.setPageAtTop(pageIsAtTop());
                    }
                }

                window.__basinaReportScroll = report;
                document.addEventListener('scroll', report, true);
                window.addEventListener('scroll', report, { passive: true });
                window.addEventListener('touchstart', report, { passive: true });
                window.addEventListener('touchend', report, { passive: true });
                report();
            })();
        """.trimIndent()
    }
}
