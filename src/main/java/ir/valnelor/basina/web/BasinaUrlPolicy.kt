/*
 * Treats a URL as internal only for http or https with a host exactly equal to PANEL_HOST,
 * case-insensitively; subdomains and parse exceptions give false.
 */
package ir.valnelor.basina.web

import android.net.Uri

object BasinaUrlPolicy {
    private const val PANEL_HOST = "panel.example"

    fun isInternalBasinaUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()
            (scheme == "http" || scheme == "https") && host == PANEL_HOST
        } catch (e: Exception) {
            false
        }
    }
}
