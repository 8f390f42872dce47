/*
 * Runs the SMS Retriever user-consent flow for one request at a time. startListening stores the
 * caller's id and callbacks, registers smsVerificationReceiver and starts the consent client. A
 * SUCCESS broadcast makes the receiver launch the consent intent through the attached launcher,
 * and the activity is expected to pass that launcher's result to handleActivityResult, which
 * parses the SMS with SmsOtpParser and reports through the stored callbacks. Each startListening
 * call overwrites the state of any earlier request.
 */
package ir.valnelor.basina.otp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Handles Google Play Services SMS Retriever API (User Consent) to listen for and parse incoming OTPs.
 * The broadcast receiver is registered at most once and unregistered when listening ends.
 */
class SmsOtpHelper(private val activity: ComponentActivity) {

    /**
     * Set only after registration returns without throwing, and cleared by unregisterReceiver even
     * when removal throws, so the two calls stay paired.
     */
    private var isReceiverRegistered = false
    /**
     * Sent back with every later result. cancelListening resets it to null, so any result after a
     * cancel carries a null id.
     */
    private var pendingCallbackId: String? = null
    /**
     * Both callbacks stay set after a result is delivered; only the next startListening call
     * replaces them.
     */
    private var onOtpSuccess: ((callbackId: String?, otpCode: String) -> Unit)? = null
    private var onOtpFailure: ((callbackId: String?, reason: String) -> Unit)? = null

    /**
     * Registered ActivityResultLauncher to present the standard Google consent dialog.
     */
    private var consentLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Sets the launcher used to present the consent dialog.
     */
    fun attachLauncher(launcher: ActivityResultLauncher<Intent>) {
        // With no launcher attached, the receiver's launch call does nothing and no callback fires
        // for that SMS.
        this.consentLauncher = launcher
    }

    /**
     * Starts listening for a new SMS via the user consent API.
     * Invokes callbacks when the SMS is retrieved or when it fails/times out.
     */
    fun startListening(
        senderPhoneNumber: String? = null,
        callbackId: String? = null,
        onSuccess: (callbackId: String?, otpCode: String) -> Unit,
        onFailure: ((callbackId: String?, reason: String) -> Unit)? = null
    ) {
        this.pendingCallbackId = callbackId
        this.onOtpSuccess = onSuccess
        this.onOtpFailure = onFailure

        // Registered before the consent client starts, so the broadcast that follows can be
        // caught.
        registerReceiverSafely()

        val client = SmsRetriever.getClient(activity)
        val task = client.startSmsUserConsent(senderPhoneNumber)

        // Only a failure to start is handled here, using the arguments rather than the stored
        // fields. Success adds nothing because the outcome arrives later as a broadcast.
        task.addOnFailureListener { e: Exception ->
            unregisterReceiver()
            onFailure?.invoke(callbackId, e.message ?: "Failed to start consent client")
        }
    }

    /**
     * Called with the result of the consent dialog.
     */
    fun handleActivityResult(resultCode: Int, data: Intent?) {
        // Consent dialog closed, so unregister the broadcast receiver immediately.
        unregisterReceiver()

        // Any other result, such as the user dismissing the dialog, is reported as declined
        // consent.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            // parseOtp returns null for a missing or blank body, so an absent message extra ends
            // in the parse-failure message.
            val otpCode = SmsOtpParser.parseOtp(message)
            if (!otpCode.isNullOrBlank()) {
                onOtpSuccess?.invoke(pendingCallbackId, otpCode)
            } else {
                onOtpFailure?.invoke(pendingCallbackId, "Could not parse OTP from SMS")
            }
        } else {
            onOtpFailure?.invoke(pendingCallbackId, "User declined consent dialog")
        }
    }

    /**
     * Cancels an active listening request.
     */
    fun cancelListening(callbackId: String? = null) {
        // The receiver is removed even when the id does not match, so cancelling with any id stops
        // listening for the current request.
        unregisterReceiver()
        // A null id cancels whatever is pending. A different id gets no failure callback.
        if (callbackId == null || callbackId == pendingCallbackId) {
            onOtpFailure?.invoke(callbackId, "Listening cancelled")
            pendingCallbackId = null
        }
    }

    /**
     * Errors are swallowed and the flag stays false, so the next startListening tries again. Until
     * then no broadcast reaches this helper.
     */
    private fun registerReceiverSafely() {
        if (!isReceiverRegistered) {
            try {
                val intentFilter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
                // SEND_PERMISSION limits accepted broadcasts to holders of the retriever's
                // permission. The receiver is exported because that broadcast comes from outside
                // the app.
                ContextCompat.registerReceiver(
                    activity,
                    smsVerificationReceiver,
                    intentFilter,
                    SmsRetriever.SEND_PERMISSION,
                    null,
                    ContextCompat.RECEIVER_EXPORTED
                )
                isReceiverRegistered = true
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Safe wrapper to unregister BroadcastReceiver to prevent leaks.
     */
    fun unregisterReceiver() {
        if (isReceiverRegistered) {
            try {
                activity.unregisterReceiver(smsVerificationReceiver)
            } catch (e: Exception) {
                // Ignore
            }
            isReceiverRegistered = false
        }
    }

    private val smsVerificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
                val extras = intent.extras
                val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extras?.getParcelable(SmsRetriever.EXTRA_STATUS, Status::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    extras?.getParcelable(SmsRetriever.EXTRA_STATUS)
                }

                // A null status, or any code other than SUCCESS and TIMEOUT, is ignored and leaves
                // the receiver registered.
                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        val consentIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            extras?.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            extras?.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                        }

                        if (consentIntent != null) {
                            // Present the consent dialog
                            activity.runOnUiThread {
                                try {
                                    // The dialog's outcome comes back through the launcher's
                                    // callback, not here. Only errors thrown by the launch itself
                                    // reach the catch below.
                                    consentLauncher?.launch(consentIntent)
                                } catch (e: Exception) {
                                    unregisterReceiver()
                                    onOtpFailure?.invoke(pendingCallbackId, e.message ?: "Consent launch failed")
                                }
                            }
                        } else {
                            unregisterReceiver()
                            onOtpFailure?.invoke(pendingCallbackId, "Consent intent is null")
                        }
                    }
                    CommonStatusCodes.TIMEOUT -> {
                        unregisterReceiver()
                        onOtpFailure?.invoke(pendingCallbackId, "SMS retrieval timed out")
                    }
                }
            }
        }
    }
}
