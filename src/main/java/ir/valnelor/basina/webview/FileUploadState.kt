/*
 * Holds the single pending file-chooser callback, so separate handlers can complete and clear it.
 */
package ir.valnelor.basina.webview

import android.net.Uri
import android.webkit.ValueCallback

class FileUploadState {
    var callback: ValueCallback<Array<Uri>>? = null
}
