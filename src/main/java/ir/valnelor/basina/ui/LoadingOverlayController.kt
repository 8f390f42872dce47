/*
 * Switches the screen between the loading overlay and the page: the overlay and its progress bar
 * show while the page loads, and once it is ready the WebView becomes opaque and the overlay
 * leaves the layout.
 */
package ir.valnelor.basina.ui

import android.view.View
import android.webkit.WebView
import ir.valnelor.basina.databinding.ActivityMainBinding

class LoadingOverlayController(private val binding: ActivityMainBinding) {

    /**
     * Shows the overlay with its loader; the WebView stays hidden (alpha 0) behind it.
     */
    fun startLoaderAnimation() {
        binding.loadingOverlay.visibility = View.VISIBLE
        binding.loadingProgress.visibility = View.VISIBLE
    }

    /**
     * Runs on every page ready, so a repeat only sets the same values again.
     */
    fun revealWebContent(webView: WebView) {
        webView.alpha = 1f
        // GONE rather than INVISIBLE, so the overlay takes no space and receives no touches over
        // the page.
        binding.loadingOverlay.visibility = View.GONE
    }
}
