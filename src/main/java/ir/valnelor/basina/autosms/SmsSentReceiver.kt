/*
 * Receives the result broadcast for an automatic SMS, sent with ACTION_SMS_SENT and the number and
 * event extras. It reads resultCode and passes the number, a success flag and a reason to the
 * shared listener. On failure it also maps the SmsManager error code to a localized reason, logs
 * it and shows a long Toast.
 */
package ir.valnelor.basina.autosms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast

class SmsSentReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "SmsSentReceiver"
        const val ACTION_SMS_SENT = "ir.valnelor.basina.SMS_SENT_ACTION"
        const val EXTRA_PHONE_NUMBER = "extra_phone_number"
        const val EXTRA_EVENT_NAME = "extra_event_name"
        
        /**
         * The arguments are the phone number, whether sending succeeded, and the reason text.
         * There is one global slot, so setting it replaces any earlier listener, and null means no
         * one is notified.
         */
        var onSmsStatusListener: ((String, Boolean, String) -> Unit)? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A fallback label is used when the broadcast carries no number extra.
        val phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER) ?: "ناشناس"
        val eventName = intent.getStringExtra(EXTRA_EVENT_NAME) ?: ""
        
        // resultCode holds the value set for this broadcast by its sender. Only RESULT_OK counts
        // as success.
        if (resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "SMS successfully transmitted for $phoneNumber (event: $eventName)")
            onSmsStatusListener?.invoke(phoneNumber, true, "موفق")
        } else {
            val reasonText = when (resultCode) {
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "عدم موجودی/شارژ سیم‌کارت یا خطای عمومی اپراتور"
                SmsManager.RESULT_ERROR_RADIO_OFF -> "آنتن تلفن خاموش است (حالت پرواز یا غیرفعال بودن سیم‌کارت)"
                SmsManager.RESULT_ERROR_NULL_PDU -> "خطای ساختار پیام در سیم‌کارت"
                SmsManager.RESULT_ERROR_NO_SERVICE -> "عدم دسترسی به آنتن و شبکه موبایل"
                SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "تعداد پیامک‌ها از سقف مجاز اپراتور بیشتر شده است"
                else -> "خطای اپراتور (کد خطا: ${resultCode})"
            }
            
            val errorMessage = "⚠️ پیامک خودکار به $phoneNumber ارسال نشد!\nعلت: $reasonText"
            Log.e(TAG, errorMessage)
            
            // Posting to the main looper makes the Toast run on the UI thread, whatever thread
            // delivers onReceive.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context.applicationContext, errorMessage, Toast.LENGTH_LONG).show()
            }
            
            // The listener is called on the receiving thread, possibly before the posted Toast has
            // appeared.
            onSmsStatusListener?.invoke(phoneNumber, false, reasonText)
        }
    }
}
