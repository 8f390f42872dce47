/*
 * Hands non-web URLs to other apps and reports success as a Boolean. tryLaunch turns down schemes
 * the WebView should keep, and openInBrowser sends any URL to an outside viewer; both turn
 * exceptions into false.
 */
package ir.valnelor.basina.web

import android.content.Context
import android.content.Intent
import android.net.Uri

class ExternalUrlLauncher(private val context: Context) {

    fun tryLaunch(url: String): Boolean {
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return false
        }

        val scheme = uri.scheme?.lowercase() ?: return false

        // Returning false leaves these schemes to the caller instead of launching them.
        if (scheme in setOf("http", "https", "javascript", "about")) {
            return false
        }

        // tel opens the dialer with the number filled in rather than placing a call.
        val intent = when (scheme) {
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            else -> Intent(Intent.ACTION_VIEW, uri)
        }

        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun openInBrowser(url: String): Boolean {
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            true
        } catch (e: Exception) {
            false
        }
    }
}
