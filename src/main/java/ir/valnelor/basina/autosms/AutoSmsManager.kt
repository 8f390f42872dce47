package ir.valnelor.basina.autosms

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast
import java.util.concurrent.ConcurrentHashMap

object AutoSmsManager {
    private const val TAG = "AutoSmsManager"
    private val lastSentTimestampMap = ConcurrentHashMap<String, Long>()

    /**
     * Normalizes the phone number by removing all characters except digits and +.
     */
    fun normalizePhoneNumber(number: String?): String? {
        if (number.isNullOrBlank()) return null
        // Example: "(021) 555-0100" becomes "0215550100", ten characters, so it is kept.
        val normalized = number.replace(Regex("[^0-9+]"), "")
        // Basic check: phone number should have at least 8 characters
        if (normalized.length < 8) return null
        return normalized
    }

    /**
     * Sends an SMS when call was answered and both main and answered flags are enabled.
     */
    fun sendAnsweredSms(context: Context, rawPhoneNumber: String?) {
        // The main switch is checked first and returns silently, without a log.
        if (!AutoSmsConfig.isAutoSmsEnabled(context)) {
            return
        }
        if (!AutoSmsConfig.isAnsweredEnabled(context)) {
            Log.d(TAG, "Answered SMS is disabled.")
            return
        }

        val message = AutoSmsConfig.getAnsweredMessage(context)
        if (message.isBlank()) {
            // The toast is shown even when the number is null, using "" in its text.
            showFailureToast(context, rawPhoneNumber ?: "", "متن پیامک پاسخگویی خالی است.")
            return
        }

        sendSms(context, rawPhoneNumber, message, "ANSWERED")
    }

    /**
     * Sends an SMS when call was unanswered/missed and both main and unanswered flags are enabled.
     */
    fun sendUnansweredSms(context: Context, rawPhoneNumber: String?) {
        if (!AutoSmsConfig.isAutoSmsEnabled(context)) {
            return
        }
        if (!AutoSmsConfig.isUnansweredEnabled(context)) {
            Log.d(TAG, "Unanswered SMS is disabled.")
            return
        }

        val message = AutoSmsConfig.getUnansweredMessage(context)
        if (message.isBlank()) {
            showFailureToast(context, rawPhoneNumber ?: "", "متن پیامک عدم پاسخگویی خالی است.")
            return
        }

        sendSms(context, rawPhoneNumber, message, "UNANSWERED")
    }

    /**
     * Sends SMS message via Android SmsManager with error reporting and duplicate blocking debounce.
     */
    private fun sendSms(context: Context, rawPhoneNumber: String?, messageText: String, eventTag: String) {
        val phoneNumber = normalizePhoneNumber(rawPhoneNumber)
        if (phoneNumber == null) {
            val errorMsg = "شماره تماس\u200cگیرنده نامعتبر یا مخفی بود: $rawPhoneNumber"
            Log.w(TAG, "[$eventTag] $errorMsg")
            showFailureToast(context, rawPhoneNumber ?: "نامعتبر", errorMsg)
            return
        }

        // Debounce mechanism: Avoid sending duplicate SMS if two sending events happen within a short window (2.5 seconds)
        val currentTime = System.currentTimeMillis()
        val lastSentTime = lastSentTimestampMap[phoneNumber] ?: 0L
        // Example: a send at t=10_000 followed by one at t=12_000 differs by 2_000 < 2_500 and is
        // skipped. An unseen number uses 0L and always passes.
        if (currentTime - lastSentTime < 2_500L) {
            Log.d(TAG, "[$eventTag] SMS skipped for $phoneNumber (debounce)")
            return
        }

        try {
            // Select SIM subscription manager if a specific SIM subscription was preconfigured
            val subscriptionId = AutoSmsConfig.getSimSubscriptionId(context)
            // -1 is the config's "no SIM chosen" value.
            val smsManager: SmsManager = if (subscriptionId != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(SmsManager::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    SmsManager.getDefault()
                }
            }

            // SENT pending intent carrying the phone number and event name
            val intent = Intent(SmsSentReceiver.ACTION_SMS_SENT).apply {
                setPackage(context.packageName)
                putExtra(SmsSentReceiver.EXTRA_PHONE_NUMBER, phoneNumber)
                putExtra(SmsSentReceiver.EXTRA_EVENT_NAME, eventTag)
            }

            val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 every PendingIntent must declare its mutability, or creating it
                // throws.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // The request code is the time modulo 10_000, in 0..9999. Two sends exactly 10 s apart
            // get the same code. FLAG_UPDATE_CURRENT then overwrites the earlier intent's extras
            // with the later number and event.
            val sentIntent = PendingIntent.getBroadcast(
                context,
                (System.currentTimeMillis() % 10_000).toInt(),
                intent,
                pendingFlags
            )

            // Split long message into parts
            val parts = smsManager.divideMessage(messageText)
            if (parts.size > 1) {
                val sentIntents = ArrayList<PendingIntent>()
                for (i in parts.indices) {
                    // The same PendingIntent is reused for every part, so the SENT broadcast
                    // arrives once per part.
                    sentIntents.add(sentIntent)
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, messageText, sentIntent, null)
            }

            // Update debounce map timestamp
            lastSentTimestampMap[phoneNumber] = currentTime
            Log.i(TAG, "[$eventTag] Successfully sent SMS to $phoneNumber")
        } catch (e: SecurityException) {
            Log.e(TAG, "[$eventTag] عدم دسترسی به مجوز ارسال پیامک (SEND_SMS)", e)
            showFailureToast(context, phoneNumber, "عدم دسترسی به مجوز ارسال پیامک (SEND_SMS)")
        } catch (e: Exception) {
            val failMsg = "خطای غیرمنتظره در ارسال: ${e.localizedMessage ?: e.message}"
            Log.e(TAG, "[$eventTag] $failMsg", e)
            showFailureToast(context, phoneNumber, failMsg)
        }
    }

    /**
     * Helper function to display a Toast error on the main thread.
     */
    private fun showFailureToast(context: Context, phoneNumber: String, reason: String) {
        // Posted to the main looper so this can be called from any thread. applicationContext is
        // used so the toast doesn't hold on to the caller's context.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context.applicationContext, "\u26a0\ufe0f پیامک به $phoneNumber ارسال نشد!\nعلت: $reason", Toast.LENGTH_LONG).show()
        }
    }
}
