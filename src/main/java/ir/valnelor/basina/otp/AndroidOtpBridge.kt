package ir.valnelor.basina.otp

import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Pure JavaScript Bridge mapping Web `credentials.get()` requests to Android native listener.
 */
class AndroidOtpBridge(
    private val webViewProvider: () -> WebView,
    private val smsOtpHelper: SmsOtpHelper
) {
    /**
     * Executed by JS when `navigator.credentials.get({ otp: ... })` is called.
     * callbackId identifies the pending JS promise.
     */
    @JavascriptInterface
    fun requestOtp(callbackId: String?) {
        val webView = webViewProvider()
        // JavascriptInterface calls arrive on a WebView background thread. Posting moves the
        // helper call onto the UI thread, where the receiver state and the consent launch are
        // handled.
        webView.post {
            smsOtpHelper.startListening(
                senderPhoneNumber = null,
                callbackId = callbackId,
                onSuccess = { cbId, code ->
                    deliverOtpToWeb(cbId, code)
                },
                onFailure = { cbId, reason ->
                    deliverFailureToWeb(cbId, reason)
                }
            )
        }
    }

    /**
     * Executed by JS when `AbortSignal` cancels the `credentials.get` request.
     */
    @JavascriptInterface
    fun cancelOtp(callbackId: String?) {
        val webView = webViewProvider()
        webView.post {
            smsOtpHelper.cancelListening(callbackId)
        }
    }

    /**
     * Delivers OTP back to Web context via JavaScript evaluation.
     */
    private fun deliverOtpToWeb(callbackId: String?, code: String) {
        val webView = webViewProvider()
        webView.post {
            // A null callbackId becomes the JS literal null. The page script then resolves every
            // pending request instead of one.
            val cid = callbackId?.let { "'${escapeJs(it)}'" } ?: "null"
            // The guard makes this a no-op if the polyfill is not installed in the current page,
            // for example after a navigation.
            val script = "if (window.__basinaReceiveOtp) { window.__basinaReceiveOtp($cid, '${escapeJs(code)}'); }"
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Delivers failure/cancel to Web context and clears pending JS promise.
     */
    private fun deliverFailureToWeb(callbackId: String?, reason: String) {
        val webView = webViewProvider()
        webView.post {
            val cid = callbackId?.let { "'${escapeJs(it)}'" } ?: "null"
            val script = "if (window.__basinaCancelOtp) { window.__basinaCancelOtp($cid, '${escapeJs(reason)}'); }"
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Backslash is replaced first so the backslashes added for quotes and newlines are not doubled
     * again. Example: it's becomes it\'s inside a single-quoted literal.
     */
    private fun escapeJs(v: String): String {
        return v.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    @JavascriptInterface
    fun isSupported(): Boolean {
        return true
    }
}
