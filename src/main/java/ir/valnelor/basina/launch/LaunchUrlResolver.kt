/*
 * Picks the URL the app opens at launch and tries three sources in order. A deep link to the panel
 * host is rebuilt with fresh tracking parameters. Next comes an extra_url on the same host,
 * returned unchanged. Otherwise it builds a default panel URL with the device uuid. Both builders
 * read and clear the first-launch flag in SharedPreferences, so only the first URL built on an
 * install gets the install_run campaign and utm_content.
 */
package ir.valnelor.basina.launch

import android.content.Context
import android.content.Intent
import android.net.Uri
import ir.valnelor.basina.AppUtils

class LaunchUrlResolver(private val context: Context) {

    /**
     * A null intent, or one with neither a panel deep link nor a panel extra, falls through to the
     * default URL.
     */
    fun resolve(intent: Intent?): String? {
        val deepLinkUri = intent?.data

        if (deepLinkUri != null) {
            if (isPanelUri(deepLinkUri)) {
                return buildTrackedDeepLinkUrl(deepLinkUri)
            }
        }

        val extraUrl = intent?.getStringExtra(EXTRA_URL)
        // The extra URL is returned as given, with no uuid or tracking parameters added.
        if (!extraUrl.isNullOrBlank() && isPanelUri(Uri.parse(extraUrl))) {
            return extraUrl
        }

        return getLaunchUrl()
    }

    /**
     * Scheme and host are compared case-insensitively. Uri.host excludes the port, so any port
     * passes, but subdomains of the host do not.
     */
    private fun isPanelUri(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        return (scheme == "http" || scheme == "https") && host == PANEL_HOST
    }

    private fun getLaunchUrl(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key means first launch. The flag is cleared before the URL is returned, so a
        // second call on the same install gets the retention campaign.
        val isFirstLaunch = prefs.getBoolean(FIRST_LAUNCH_KEY, true)
        val uuid = AppUtils.getUUID(context)

        return if (isFirstLaunch) {
            prefs.edit().putBoolean(FIRST_LAUNCH_KEY, false).apply()
            "${PANEL_BASE_URL}?uuid=$uuid&utm_source=android_app&utm_medium=webview&utm_campaign=install_run&utm_content=v1_0"
        } else {
            "${PANEL_BASE_URL}?uuid=$uuid&utm_source=android_app&utm_medium=webview&utm_campaign=user_retention"
        }
    }

    private fun buildTrackedDeepLinkUrl(deepLinkUri: Uri): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val isFirstLaunch = prefs.getBoolean(FIRST_LAUNCH_KEY, true)

        if (isFirstLaunch) {
            prefs.edit().putBoolean(FIRST_LAUNCH_KEY, false).apply()
        }

        val utmCampaign = if (isFirstLaunch) "install_run" else "user_retention"
        val uuid = AppUtils.getUUID(context)

        // normalizeScheme lowercases the scheme, and clearQuery lets the link's query be rebuilt
        // in order below.
        val normalizedUri = deepLinkUri.normalizeScheme()
        val trackedUriBuilder = normalizedUri.buildUpon().clearQuery()

        // Keep the link's own parameters, replacing any tracking ones with fresh values
        normalizedUri.queryParameterNames
            .filterNot { it in TRACKED_QUERY_KEYS }
            .forEach { key ->
                normalizedUri.getQueryParameters(key).forEach { value ->
                    trackedUriBuilder.appendQueryParameter(key, value)
                }
            }

        trackedUriBuilder.appendQueryParameter("uuid", uuid)
        trackedUriBuilder.appendQueryParameter("utm_source", "android_app")
        trackedUriBuilder.appendQueryParameter("utm_medium", "webview")
        trackedUriBuilder.appendQueryParameter("utm_campaign", utmCampaign)

        // Matches getLaunchUrl, which also adds utm_content only on the first launch.
        if (isFirstLaunch) {
            trackedUriBuilder.appendQueryParameter("utm_content", "v1_0")
        }

        return trackedUriBuilder.build().toString()
    }

    companion object {
        private const val PREFS_NAME = "AppPrefs"
        private const val PANEL_HOST = "panel.example"
        private const val PANEL_BASE_URL = "https://panel.example/"
        const val EXTRA_URL = "extra_url"
        private const val FIRST_LAUNCH_KEY = "isFirstLaunch"
        /**
         * These keys are removed from an incoming deep link before the fresh values are added, so
         * none of them appears twice.
         */
        private val TRACKED_QUERY_KEYS = setOf("uuid", "utm_source", "utm_medium", "utm_campaign", "utm_content")
    }
}
