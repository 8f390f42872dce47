/*
 * Routes the web page's permission and file-upload requests from the WebView to native helpers.
 * Permission requests and cancellations go straight to the microphone helper. A file chooser
 * request stores the page's callback in the shared FileUploadState and builds a pick intent. If
 * needed, it then shows a storage rationale and launches a system chooser through the activity
 * result launcher. Here the stored callback is only ever completed with null, on decline or launch
 * failure.
 */
package ir.valnelor.basina.webview

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.result.ActivityResultLauncher

import ir.valnelor.basina.permissions.MicrophonePermissionHelper
import ir.valnelor.basina.permissions.StoragePermissionHelper

class BasinaWebChromeClient(
    private val storagePermissionHelper: StoragePermissionHelper,
    private val microphonePermissionHelper: MicrophonePermissionHelper,
    private val fileChooserLauncher: ActivityResultLauncher<Intent>,
    private val fileUploadState: FileUploadState
) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Null requests are dropped here, but cancellations pass on to the helper even when null.
        request ?: return
        microphonePermissionHelper.handleWebPermissionRequest(request)
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        microphonePermissionHelper.onPermissionRequestCanceled(request)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A new chooser request replaces any pending one, so the old callback is answered with
        // null and not left waiting.
        fileUploadState.callback?.onReceiveValue(null)
        fileUploadState.callback = filePathCallback

        val pickIntent = createPickIntent(fileChooserParams)

        // The rationale appears only when access is missing and the helper says an explanation is
        // due; in every other case the flow goes straight to the grant check.
        if (!storagePermissionHelper.hasAccess() && storagePermissionHelper.shouldShowRationaleDialog()) {
            storagePermissionHelper.showRationaleDialog(
                { proceedWithPermissionFlow(pickIntent) },
                {
                    // Declining the rationale cancels the upload, and clearing the field stops a
                    // later path from answering it twice.
                    fileUploadState.callback?.onReceiveValue(null)
                    fileUploadState.callback = null
                }
            )
        } else {
            proceedWithPermissionFlow(pickIntent)
        }

        // Returning true tells WebView that this client takes over the callback, even while the
        // rationale or permission prompt is still open.
        return true
    }

    private fun proceedWithPermissionFlow(pickIntent: Intent) {
        // The lambda is given to the helper for a grant that arrives later; a true return means
        // access is already there, so the chooser launches at once.
        val granted = storagePermissionHelper.ensureGranted { launchChooser(pickIntent) }
        if (granted) {
            launchChooser(pickIntent)
        }
    }

    private fun launchChooser(pickIntent: Intent) {
        try {
            fileChooserLauncher.launch(
                Intent.createChooser(pickIntent, "انتخاب فایل یا تصویر")
            )
        } catch (_: Exception) {
            // If the launch fails, the page gets null so its file input does not hang.
            fileUploadState.callback?.onReceiveValue(null)
            fileUploadState.callback = null
        }
    }

    private fun createPickIntent(fileChooserParams: FileChooserParams?): Intent =
        try {
            // Falls back to a generic picker when the params are null or their intent cannot be
            // built.
            fileChooserParams?.createIntent() ?: defaultPickIntent()
        } catch (_: Exception) {
            defaultPickIntent()
        }

    private fun defaultPickIntent(): Intent =
        Intent(Intent.ACTION_GET_CONTENT).apply {
            // Only openable content is offered, and the type is left open to any MIME type.
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
}
