/*
 * Evaluates a JavaScript polyfill in a WebView so that pages calling navigator.credentials.get
 * with an 'sms' OTP transport are served by window.AndroidOtpBridge. For such a call, the script
 * creates a promise and stores its resolve and reject under a generated id of the form 'otp_' plus
 * the time plus a random number. It then calls requestOtp with that id. Any other request goes to
 * the page's original get, or is rejected as NotSupportedError if there was none. The native side
 * settles the stored promises later by calling window.__basinaReceiveOtp or
 * window.__basinaCancelOtp. The bridge must already be exposed when get runs; otherwise the
 * promise rejects at once.
 */
package ir.valnelor.basina.otp

import android.webkit.WebView

/**
 * __basinaReceiveOtp resolves only the matching entry when the id is known. For a null or unknown
 * id, it resolves and removes every pending entry. It then fires an otpReceived event and fills
 * the first visible, enabled input that matches the selector, using the prototype's value setter
 * before dispatching input and change events. __basinaCancelOtp only rejects when the id matches,
 * so a null id does nothing. An abort signal removes the entry, calls cancelOtp and rejects with
 * AbortError.
 */
object WebOtpScriptInjector {

    // Polyfill that routes SMS `navigator.credentials.get` requests to the AndroidOtpBridge
    private val WEB_OTP_POLYFILL = """
        (function() {
            if (window.__basinaWebOtpInstalled) return;
            window.__basinaWebOtpInstalled = true;

            if (typeof window.OTPCredential === 'undefined') {
                window.OTPCredential = function() {};
            }
            if (!navigator.credentials) {
                navigator.credentials = {};
            }

            var pendingCallbacks = {};

            window.__basinaReceiveOtp = function(callbackId, code) {
                if (!code) return;
                if (callbackId && pendingCallbacks[callbackId]) {
                    var cb = pendingCallbacks[callbackId];
                    delete pendingCallbacks[callbackId];
                    cb.resolve({ code: code, type: 'otp' });
                } else {
                    for (var id in pendingCallbacks) {
                        if (Object.prototype.hasOwnProperty.call(pendingCallbacks, id)) {
                            pendingCallbacks[id].resolve({ code: code, type: 'otp' });
                            delete pendingCallbacks[id];
                        }
                    }
                }

                try {
                    window.dispatchEvent(new CustomEvent('otpReceived', { detail: { code: code } }));
                } catch(e) {}

                try {
                    var selector = 'input[autocomplete="one-time-code"], input[type="tel"], input[name*="otp" i], input[id*="otp" i], input[name*="code" i], input[id*="code" i]';
                    var inputs = document.querySelectorAll(selector);
                    for (var i = 0; i < inputs.length; i++) {
                        var el = inputs[i];
                        if (el && el.offsetParent !== null && !el.disabled) {
                            var descriptor = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype, 'value');
                            if (descriptor && descriptor.set) {
                                descriptor.set.call(el, code);
                            } else {
                                el.value = code;
                            }
                            el.dispatchEvent(new Event('input', { bubbles: true }));
                            el.dispatchEvent(new Event('change', { bubbles: true }));
                            break;
                        }
                    }
                } catch(e) {}
            };

            window.__basinaCancelOtp = function(callbackId, errorMsg) {
                if (callbackId && pendingCallbacks[callbackId]) {
                    var cb = pendingCallbacks[callbackId];
                    delete pendingCallbacks[callbackId];
                    cb.reject(new DOMException(errorMsg || 'User cancelled OTP', 'AbortError'));
                }
            };

            var originalGet = navigator.credentials.get ? navigator.credentials.get.bind(navigator.credentials) : null;

            navigator.credentials.get = function(options) {
                if (options && options.otp && options.otp.transport && options.otp.transport.indexOf('sms') !== -1) {
                    return new Promise(function(resolve, reject) {
                        var callbackId = 'otp_' + Date.now() + '_' + Math.floor(Math.random() * 100000);
                        pendingCallbacks[callbackId] = { resolve: resolve, reject: reject };

                        if (options.signal) {
                            options.signal.addEventListener('abort', function() {
                                if (pendingCallbacks[callbackId]) {
                                    delete pendingCallbacks[callbackId];
                                    if (window.AndroidOtpBridge) window.AndroidOtpBridge.cancelOtp(callbackId);
                                    reject(new DOMException('Aborted', 'AbortError'));
                                }
                            });
                        }

                        if (window.AndroidOtpBridge) {
                            window.AndroidOtpBridge.requestOtp(callbackId);
                        } else {
                            reject(new DOMException('OTP Bridge unavailable', 'NotSupportedError'));
                        }
                    });
                }
                if (originalGet) return originalGet(options);
                return Promise.reject(new DOMException('Not supported', 'NotSupportedError'));
            };
        })();
    """.trimIndent()

    /**
     * Injects the Web OTP JavaScript polyfill dynamically into a WebView page.
     */
    fun inject(webView: WebView) {
        // Runs in the currently loaded document, so a navigation discards the polyfill and it has
        // to be injected again. Within one document, the __basinaWebOtpInstalled flag makes repeat
        // calls do nothing. The script's result is ignored.
        webView.evaluateJavascript(WEB_OTP_POLYFILL, null)
    }
}
