/*
 * Two steps that belong together: configureWindow lets the content run under the system bars, and
 * applySystemBarsPadding gives that space back to one view as padding, recomputed each time insets
 * are dispatched.
 */
package ir.valnelor.basina.ui

import android.view.View
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object SystemBarsHelper {

    /**
     * Content is drawn edge to edge, with dark icons on the light bars.
     */
    fun configureWindow(window: Window) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    /**
     * Pads the view by the system-bar insets, so the page is not drawn under the bars.
     */
    fun applySystemBarsPadding(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
