/*
 * Tracks each incoming call across phone-state broadcasts and, when that call returns to idle,
 * asks AutoSmsManager to send either the answered or the unanswered message to the caller's
 * number. Call state lives in the companion object, so it is shared by all receiver instances and
 * lasts between broadcasts while the process lives. RINGING records the number and starts a
 * settings sync, OFFHOOK marks the call answered, and IDLE sends the message and then resets
 * everything. For example, RINGING then OFFHOOK then IDLE sends the answered SMS, while RINGING
 * then IDLE sends the unanswered one.
 */
package ir.valnelor.basina.autosms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log

class CallStateReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CallStateReceiver"

        /**
         * Starts as IDLE, so an OFFHOOK with no RINGING before it (an outgoing call) is not taken
         * as an answered incoming call.
         */
        private var lastState = TelephonyManager.EXTRA_STATE_IDLE
        private var isIncoming = false
        private var savedIncomingNumber: String? = null
        private var wasAnswered = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        val stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
        Log.d(TAG, "Phone state: $stateStr, number: $incomingNumber, lastState: $lastState")

        when (stateStr) {
            TelephonyManager.EXTRA_STATE_RINGING -> {
                isIncoming = true
                wasAnswered = false
                // A blank number does not overwrite one already saved by an earlier RINGING
                // broadcast for the same call.
                if (!incomingNumber.isNullOrBlank()) {
                    savedIncomingNumber = incomingNumber
                }
                // Refresh auto-SMS settings from the backend while the phone rings
                AutoSmsSyncManager.syncSettingsWithBackend(context.applicationContext)
            }
            TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // Detect when the phone is actually connected/answered
                if (isIncoming || lastState == TelephonyManager.EXTRA_STATE_RINGING) {
                    // Reached only when this call rang first, so outgoing calls never set the
                    // answered flag.
                    isIncoming = true
                    wasAnswered = true
                    Log.d(TAG, "Call was ANSWERED.")
                }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                // Only incoming calls send a message. An idle state after an outgoing call just
                // clears the fields.
                if (isIncoming) {
                    val targetNumber = savedIncomingNumber
                    val answered = wasAnswered
                    
                    if (!targetNumber.isNullOrBlank()) {
                        if (answered) {
                            Log.d(TAG, "Call ended: ANSWERED -> triggering answered SMS logic for $targetNumber")
                            AutoSmsManager.sendAnsweredSms(context.applicationContext, targetNumber)
                        } else {
                            Log.d(TAG, "Call ended: UNANSWERED / REJECTED -> triggering unanswered SMS logic for $targetNumber")
                            AutoSmsManager.sendUnansweredSms(context.applicationContext, targetNumber)
                        }
                    } else {
                        Log.w(TAG, "Cannot send SMS: targetNumber is empty.")
                    }
                }
                // The reset runs on every IDLE, so the next call starts with no stale number or
                // answered flag.
                isIncoming = false
                wasAnswered = false
                savedIncomingNumber = null
            }
        }
        // Updated after the branch runs, so the OFFHOOK check compares against the state before
        // this broadcast.
        lastState = stateStr
    }
}
