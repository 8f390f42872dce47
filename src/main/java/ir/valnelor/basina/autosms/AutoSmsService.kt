/*
 * Runs as a foreground service that listens for calls. onCreate creates the notification channel,
 * enters the foreground with an ongoing low-priority notification, starts a backend settings sync
 * and registers a CallStateReceiver for phone-state broadcasts. Each onStartCommand syncs again
 * and returns START_STICKY. onDestroy unregisters the receiver. On a first start both onCreate and
 * onStartCommand run, so two sync requests go out.
 */
package ir.valnelor.basina.autosms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import ir.valnelor.basina.R

class AutoSmsService : Service() {

    /**
     * Kept so onDestroy can unregister this same instance. It stays null until onCreate runs.
     */
    private var callStateReceiver: CallStateReceiver? = null

    companion object {
        private const val CHANNEL_ID = "basina_auto_sms_channel"
        private const val NOTIFICATION_ID = 1001

        /**
         * On O and later startForegroundService is used, which obliges the service to call
         * startForeground soon after it starts. onCreate does this first thing.
         */
        fun start(context: Context) {
            val intent = Intent(context, AutoSmsService::class.java)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AutoSmsService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        // On O and later the channel has to exist before a notification posted to it can show, so
        // it is created before startForeground.
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildForegroundNotification())
        
        // Sync proactively on creation
        AutoSmsSyncManager.syncSettingsWithBackend(this)

        // Register call phone state receiver
        callStateReceiver = CallStateReceiver()
        // Registered at runtime, so phone-state broadcasts reach this receiver only while the
        // service is alive.
        val intentFilter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        registerReceiver(callStateReceiver, intentFilter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Synchronize SMS templates & settings from backend whenever service commands are processed
        AutoSmsSyncManager.syncSettingsWithBackend(this)
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs with a null intent and syncs again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        callStateReceiver?.let {
            try {
                // unregisterReceiver throws if the receiver is not registered. The exception is
                // swallowed so that super.onDestroy still runs.
                unregisterReceiver(it)
            } catch (e: Exception) {
                // Receiver already unregistered or was not registered
            }
        }
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "سرویس پاسخگویی خودکار پیامک",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "نمایش وضعیت فعال بودن ارسال پیامک خودکار پس از تماس"
                setShowBadge(false)
            }
            // getSystemService can return null here, and then the ?. skips creating the channel.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun buildForegroundNotification(): Notification {
        // The notification's low priority matches the channel's IMPORTANCE_LOW. setOngoing keeps
        // the user from swiping it away while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("سامانه پیامک خودکار باسینا")
            .setContentText("سرویس ارسال پیامک خودکار به تماس\u200cگیرندگان فعال است.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }
}
