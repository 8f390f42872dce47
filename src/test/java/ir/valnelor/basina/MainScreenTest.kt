package ir.valnelor.basina

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun smoke() {
        val a = launchMain().get()
        println("URL " + shadowOf(a.webView()).lastLoadedUrl)
        assertTrue(shadowOf(a.webView()).lastLoadedUrl!!.contains("install_run"))
    }
}
