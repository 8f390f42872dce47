/*
 * Hosts a single full-screen WebView and connects it to native helpers for permissions, file
 * upload, SMS one-time codes and automatic SMS. onCreate builds every helper in initDependencies
 * before setupWebView, because setupWebView attaches the chrome client, overlay, launcher and
 * bridges that initDependencies creates; only then is the resolved launch URL loaded. Pages reach
 * native code through three JavaScript interfaces, and native code answers by calling window
 * functions through evaluateJavascript. Lifecycle methods check whether binding is initialized
 * before touching the WebView, since they can run before onCreate has finished. Permission results
 * are passed, by request code, to the helper that asked for them.
 */
package ir.valnelor.basina

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import ir.valnelor.basina.autosms.AutoSmsConfig
import ir.valnelor.basina.autosms.AutoSmsService
import ir.valnelor.basina.autosms.AutoSmsSyncManager
import ir.valnelor.basina.autosms.SmsSentReceiver
import ir.valnelor.basina.databinding.ActivityMainBinding
import ir.valnelor.basina.launch.LaunchUrlResolver
import ir.valnelor.basina.otp.AndroidOtpBridge
import ir.valnelor.basina.otp.SmsOtpHelper
import ir.valnelor.basina.otp.WebOtpScriptInjector
import ir.valnelor.basina.permissions.AutoSmsPermissionHelper
import ir.valnelor.basina.permissions.MicrophonePermissionHelper
import ir.valnelor.basina.permissions.PermissionPrefsHelper
import ir.valnelor.basina.permissions.StoragePermissionHelper
import ir.valnelor.basina.ui.BackPressHandler
import ir.valnelor.basina.ui.LoadingOverlayController
import ir.valnelor.basina.ui.SystemBarsHelper
import ir.valnelor.basina.web.AndroidBridge
import ir.valnelor.basina.web.AutoSmsJsInterface
import ir.valnelor.basina.web.ExternalUrlLauncher
import ir.valnelor.basina.web.SpaRouteChangeInjector
import ir.valnelor.basina.web.WebViewRefreshHelper
import ir.valnelor.basina.webview.BasinaWebChromeClient
import ir.valnelor.basina.webview.BasinaWebViewClient
import ir.valnelor.basina.webview.FileUploadState
import ir.valnelor.basina.webview.PullToRefreshController
import ir.valnelor.basina.webview.WebViewConfigurator

class MainActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "extra_url"
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var launchUrlResolver: LaunchUrlResolver
    private lateinit var externalUrlLauncher: ExternalUrlLauncher
    private lateinit var storagePermissionHelper: StoragePermissionHelper
    private lateinit var microphonePermissionHelper: MicrophonePermissionHelper
    private lateinit var autoSmsPermissionHelper: AutoSmsPermissionHelper
    private lateinit var smsOtpHelper: SmsOtpHelper
    private lateinit var androidOtpBridge: AndroidOtpBridge
    private lateinit var webChromeClient: BasinaWebChromeClient
    private lateinit var loadingOverlayController: LoadingOverlayController
    private lateinit var pullToRefreshController: PullToRefreshController

    /**
     * Shared with the chrome client, which stores the pending upload callback here;
     * fileChooserLauncher takes that callback back out when the picker returns.
     */
    private val fileUploadState = FileUploadState()

    /**
     * Both launchers are property initializers because AndroidX requires registerForActivityResult
     * before the activity starts; smsOtpHelper is lateinit but is set in onCreate, before any
     * result can arrive.
     */
    private val smsConsentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            smsOtpHelper.handleActivityResult(result.resultCode, result.data)
        }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileUploadState.callback ?: return@registerForActivityResult
            // The callback is cleared before it is answered, so a later chooser never sees a stale
            // one; with no pending callback the result is dropped.
            fileUploadState.callback = null

            // Multiple selections arrive as ClipData, a single one as data
            val results = if (result.resultCode == RESULT_OK && result.data != null) {
                val clipData = result.data!!.clipData
                when {
                    // For example, three picked files give an array of three URIs in selection
                    // order.
                    clipData != null -> Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                    result.data!!.data != null -> arrayOf(result.data!!.data!!)
                    else -> null
                }
            } else {
                null
            }
            // Every pending callback gets exactly one answer; null tells the WebView the pick was
            // cancelled or returned nothing.
            callback.onReceiveValue(results)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SystemBarsHelper.configureWindow(window)
        // Lets the system choose the orientation instead of locking it.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarsHelper.applySystemBarsPadding(binding.root)

        // Order matters: setupWebView reads webChromeClient, loadingOverlayController and the
        // helpers that initDependencies sets.
        initDependencies()
        setupWebView()
        registerBackPressHandler()

        binding.webView.loadUrl(launchUrlResolver.resolve(intent))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so any later intent read sees the newest one.
        setIntent(intent)

        if (!::binding.isInitialized) return

        // A new intent reloads the resolved URL without the cache instead of creating a second
        // activity.
        WebViewRefreshHelper.reloadBypassingCache(binding.webView, launchUrlResolver.resolve(intent))
    }

    override fun onResume() {
        super.onResume()
        if (!::binding.isInitialized) return
        // The WebView gets the activity's resume and pause so it can pause and resume its own work
        // with the screen.
        binding.webView.onResume()
    }

    override fun onPause() {
        if (::binding.isInitialized) {
            binding.webView.onPause()
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            StoragePermissionHelper.REQUEST_CODE -> {
                storagePermissionHelper.onPermissionResult()
            }

            MicrophonePermissionHelper.REQUEST_CODE -> {
                // An empty result array, as happens when the request is interrupted, counts as
                // denied; only the first entry is checked.
                val granted =
                    grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                microphonePermissionHelper.onPermissionResult(granted)
            }

            AutoSmsPermissionHelper.REQUEST_CODE -> {
                // Auto-SMS asks for several permissions, so the whole result array is passed on.
                autoSmsPermissionHelper.onPermissionsResult(grantResults)
            }
        }
    }

    private fun initDependencies() {
        // One preferences helper is shared by the storage and microphone helpers.
        val permissionPrefsHelper = PermissionPrefsHelper(this)
        launchUrlResolver = LaunchUrlResolver(this)
        externalUrlLauncher = ExternalUrlLauncher(this)
        loadingOverlayController = LoadingOverlayController(binding)

        storagePermissionHelper = StoragePermissionHelper(this, permissionPrefsHelper)
        microphonePermissionHelper = MicrophonePermissionHelper(this, permissionPrefsHelper)
        autoSmsPermissionHelper = AutoSmsPermissionHelper(this)

        smsOtpHelper = SmsOtpHelper(this).apply {
            attachLauncher(smsConsentLauncher)
        }
        // The WebView is passed as a lambda, so the bridge reads binding.webView when it is
        // called.
        androidOtpBridge = AndroidOtpBridge({ binding.webView }, smsOtpHelper)

        // evaluateJavascript must be called on the UI thread, so the status update is posted
        // there.
        SmsSentReceiver.onSmsStatusListener = { phoneNumber, success, message ->
            runOnUiThread {
                if (::binding.isInitialized) {
                    // Both values go inside single-quoted JS string literals, so single quotes are
                    // removed and backslashes and line breaks escaped. For example, a'b becomes ab.
                    val jsSafe = { v: String ->
                        v.replace("'", "").replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")
                    }
                    val safePhone = jsSafe(phoneNumber)
                    val safeMessage = jsSafe(message)
                    // success is written as a bare JS boolean; the existence check means pages
                    // without onAutoSmsStatus ignore the call.
                    val js = "if (window.onAutoSmsStatus) { window.onAutoSmsStatus('$safePhone', $success, '$safeMessage'); }"
                    binding.webView.evaluateJavascript(js, null)
                }
            }
        }

        // After the settings sync: if it failed, the service stops; if enabled and every
        // permission is held, it starts; if enabled but permissions are missing, they are
        // requested; if disabled, it stops.
        AutoSmsSyncManager.syncSettingsWithBackend(this) { success ->
            if (success) {
                val enabled = AutoSmsConfig.isAutoSmsEnabled(this)
                if (enabled && AutoSmsPermissionHelper.hasAllPermissions(this)) {
                    AutoSmsService.start(this)
                } else if (enabled) {
                    autoSmsPermissionHelper.checkAndRequestPermissions()
                } else {
                    AutoSmsService.stop(this)
                }
            } else {
                AutoSmsService.stop(this)
            }
        }

        webChromeClient = BasinaWebChromeClient(
            storagePermissionHelper,
            microphonePermissionHelper,
            fileChooserLauncher,
            fileUploadState
        )
    }

    private fun setupWebView() {
        window.setBackgroundDrawableResource(android.R.color.white)
        loadingOverlayController.startLoaderAnimation()

        // The returned controller is kept because onWebPageReady injects its scroll tracker on
        // each ready page.
        pullToRefreshController = WebViewConfigurator.configure(
            webView = binding.webView,
            swipeRefresh = binding.swipeRefresh,
            onRefresh = {
                WebViewRefreshHelper.reloadBypassingCache(binding.webView)
            }
        )

        // Both the page-visible and page-finished callbacks call onWebPageReady, so its steps can
        // run more than once for one load.
        binding.webView.webViewClient = BasinaWebViewClient(
            externalUrlLauncher = externalUrlLauncher,
            onPageVisible = { onWebPageReady(binding.webView) },
            onPageFinished = { onWebPageReady(binding.webView) }
        )
        binding.webView.webChromeClient = webChromeClient
        // Each name becomes a global object in page scripts, such as window.AndroidAutoSms and
        // window.AndroidApp.
        binding.webView.addJavascriptInterface(
            AutoSmsJsInterface(this, autoSmsPermissionHelper),
            "AndroidAutoSms"
        )
        binding.webView.addJavascriptInterface(
            AndroidBridge(this, autoSmsPermissionHelper),
            "AndroidApp"
        )
        binding.webView.addJavascriptInterface(androidOtpBridge, "AndroidOtpBridge")
    }

    private fun onWebPageReady(webView: WebView) {
        // The scripts are injected again on each ready page, since a new page does not keep the
        // previous page's scripts.
        pullToRefreshController.injectScrollTracker()
        SpaRouteChangeInjector.inject(webView)
        WebOtpScriptInjector.inject(webView)
        loadingOverlayController.revealWebContent(webView)
        // Stops a pull-to-refresh spinner started in the configured onRefresh.
        binding.swipeRefresh.isRefreshing = false
    }

    private fun registerBackPressHandler() {
        // The WebView is read through a lambda, so the handler uses binding at the time of each
        // back press.
        BackPressHandler(
            activity = this,
            getWebView = { binding.webView },
            exitHintMessage = "برای خروج، دوباره دکمه بازگشت را بزنید."
        ).register(this)
    }

    override fun onDestroy() {
        // The guard covers an onDestroy that runs before initDependencies has set the helper.
        if (::smsOtpHelper.isInitialized) {
            smsOtpHelper.unregisterReceiver()
        }
        // The listener lives on SmsSentReceiver's companion and would keep this activity alive.
        SmsSentReceiver.onSmsStatusListener = null
        super.onDestroy()
    }
}
