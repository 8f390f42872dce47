/*
 * Inflates activity_main and holds its root frame together with the four views the screen uses, so
 * callers reach them as fields instead of looking them up. Every lookup goes through
 * requireViewById, so a layout that lacks one of the ids fails at inflate time rather than with a
 * null later on.
 */
package ir.valnelor.basina.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.valnelor.basina.R

/**
 * View binding for activity_main, written by hand in the form the view-binding generator gives.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val swipeRefresh: SwipeRefreshLayout,
    val webView: WebView,
    val loadingOverlay: View,
    val loadingProgress: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // No parent is given, so the root comes back unattached and the caller must attach it;
            // the cast requires the layout's root to be a FrameLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            return ActivityMainBinding(
                root,
                ViewCompat.requireViewById(root, R.id.swipeRefresh),
                ViewCompat.requireViewById(root, R.id.webView),
                ViewCompat.requireViewById(root, R.id.loadingOverlay),
                ViewCompat.requireViewById(root, R.id.loadingProgress)
            )
        }
    }
}
