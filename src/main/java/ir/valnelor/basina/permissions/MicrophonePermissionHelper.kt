/*
 * Answers a page's permission requests from the WebView, granting only audio capture and only
 * while the app holds RECORD_AUDIO. When the permission is missing and not denied for good, it
 * keeps the request and asks the system under request code 103 through PermissionPrefsHelper. The
 * activity then passes the outcome to onPermissionResult, which settles the kept request. A
 * request the page cancels is dropped, so it is never answered later.
 */
package ir.valnelor.basina.permissions

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.core.content.ContextCompat

class MicrophonePermissionHelper(
    private val activity: Activity,
    private val prefs: PermissionPrefsHelper
) {
    /**
     * At most one page request waits for the system prompt.
     */
    private var pendingRequest: PermissionRequest? = null

    /**
     * Only audio capture is served; a request without it, or one denied for good, is denied.
     */
    fun handleWebPermissionRequest(request: PermissionRequest) {
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE !in request.resources) {
            request.deny()
            return
        }
        val permission = Manifest.permission.RECORD_AUDIO
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            grantAudio(request)
            return
        }
        if (prefs.isDeniedForGood(activity, permission)) {
            request.deny()
            return
        }
        // A newer request replaces the waiting one, which is denied first so it is not left
        // unanswered.
        pendingRequest?.deny()
        pendingRequest = request
        prefs.request(activity, permission, REQUEST_CODE)
    }

    fun onPermissionResult(granted: Boolean) {
        // With no request waiting, because it was canceled or already settled, a result is
        // ignored.
        val request = pendingRequest ?: return
        pendingRequest = null
        if (granted) grantAudio(request) else request.deny()
    }

    fun onPermissionRequestCanceled(request: PermissionRequest?) {
        // Only the waiting request is dropped; a cancel for any other request leaves it in place.
        if (request == pendingRequest) pendingRequest = null
    }

    private fun grantAudio(request: PermissionRequest) {
        // Only audio capture is granted, even when the page asked for more resources in the same
        // request.
        request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
    }

    companion object {
        const val REQUEST_CODE = 103
    }
}
