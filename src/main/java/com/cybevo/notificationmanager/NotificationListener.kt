/*
 * Captures other apps' notifications while the manager is on, removes them from the status bar and
 * posts them again from this app once an hour. onNotificationPosted adds each accepted
 * notification to the shared Store list. A Timer task started by managerStart reposts the whole
 * list, empties it and broadcasts STORE_CLEARED so MainActivity redraws. Both sides lock the list,
 * as the timer runs on its own thread. managerEnabled gates capture, and managerStart and
 * managerStop flip it and replace or cancel the timer.
 */
package com.cybevo.notificationmanager

import android.app.Notification
import android.app.NotificationChannel
import android.app.Service
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import java.util.Timer
import java.util.TimerTask

class NotificationListener : NotificationListenerService() {
    private val TAG = "NotificationListener"
    /**
     * Replaced on every managerStart, since a cancelled Timer cannot be scheduled again.
     */
    private var timer = Timer()
    var managerEnabled = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!managerEnabled) {
            managerStart()
        }

        // START_STICKY asks the system to recreate the service after it is killed. That runs
        // onStartCommand again and restarts the manager.
        return Service.START_STICKY
    }

    override fun onCreate() {
        super.onCreate()

        // MainActivity reaches the running service through this reference.
        instance = this
        Log.d(TAG, "onCreate")
    }

    override fun onDestroy() {
        // Stops the hourly repost; notifications still in the store stay there.
        timer.cancel()
        managerEnabled = false
        super.onDestroy();

        Log.d(TAG, "onDestroy")
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) {
            return
        }

        // This app reposts under its own package, so without this check each repost would be
        // captured and cancelled again.
        if (sbn.packageName == packageName) {
            return
        }

        // Drop the notification if the manager is stopped
        if (!managerEnabled) {
            return
        }

        // Drop notifications of category ALARM
        if (sbn.notification.category == Notification.CATEGORY_ALARM) {
            return
        }

        synchronized(Store.instance.notifications) {
            Store.instance.notifications.add(sbn)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // The key-based cancel exists only from Lollipop. Below it the notification stays
            // visible while also being held in the store.
            cancelNotification(sbn.key)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        Log.d(TAG, sbn?.packageName)
        // If the notifications panel is manually emptied we can drop this indicator too
        if (sbn?.packageName == packageName) {
            if (managerEnabled) {
                NotificationManager.getInstance(baseContext).viewEnabledNotification(false)
            }
        }

        super.onNotificationRemoved(sbn);
    }

    override fun onListenerConnected() {
        super.onListenerConnected()

        Log.d(TAG, "onListenerConnected")
    }

    fun managerStart() {
        Log.d(TAG, "managerStart")

        managerEnabled = true

        // Cancel the old and start the new timer
        timer.cancel()
        // The old timer is cancelled first so that two tasks never repost the same list.
        timer = Timer()
        // Delay 0 and period 1000 * 60 * 60 = 3,600,000 ms: the first run is immediate, then one
        // runs per hour.
        timer.schedule(object : TimerTask() {
            override fun run() {
                Log.d(TAG, Store.instance.notifications.size.toString())
                // The lock is held through reposting, clearing and the broadcast, so a post cannot
                // slip in between the repost and the clear and be lost.
                synchronized(Store.instance.notifications) {
                    // Show the indicator if we have notifications
                    if (Store.instance.notifications.size > 0) {
                        NotificationManager.getInstance(baseContext).viewEnabledNotification(true)
                    }

                    // Re-post notifications
                    Store.instance.notifications.forEach {
                        val manager = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Oreo, a notification whose channel does not exist in this app
                            // is not shown. The channel ids come from the source apps, so missing
                            // ones are created here with high importance.
                            if (manager.getNotificationChannel(it.notification.channelId) == null) {
                                manager.createNotificationChannel(NotificationChannel(it.notification.channelId, "NotificationManagerChannel", android.app.NotificationManager.IMPORTANCE_HIGH));
                            }
                        }
                        // The id is only unique within its app and tag, so both go into this
                        // app's tag, and two apps' notifications with one id are both reposted.
                        manager.notify("${it.packageName}:${it.tag}", it.id, it.notification)
                    }

                    // Free the notifications memory
                    Store.instance.notifications.clear()
                    // The main screen redraws, as its rows would point past the end of the store.
                    LocalBroadcastManager.getInstance(baseContext).sendBroadcast(Intent(STORE_CLEARED))
                }
            }
        }, 0, (1000 * 60 * 60).toLong())
    }

    fun managerStop() {
        Log.d(TAG, "managerStop")

        // Later posts are dropped by onNotificationPosted, and held ones wait for the next
        // managerStart.
        managerEnabled = false
        timer.cancel()
    }

    companion object {
        /**
         * Action shared by the timer's broadcast and MainActivity's IntentFilter; both must use
         * this exact string.
         */
        const val STORE_CLEARED = "com.cybevo.notificationmanager.STORE_CLEARED"

        fun supportsNotificationListenerSettings(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        }

        var instance: NotificationListener? = null

        /**
         * Builds the intent for the system screen where notification access is granted;
         * MainActivity starts it when access is missing.
         */
        fun getIntentNotificationListenerSettings(): Intent {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            }

            return Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        }
    }
}
