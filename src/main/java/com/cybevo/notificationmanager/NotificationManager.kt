/*
 * Posts and cancels one ongoing notification that opens MainActivity, and the companion hands out
 * a single shared instance built from the first Context given. Construction registers a silenced
 * low-importance channel and a silenced high-importance channel on Android O and above.
 * viewEnabledNotification picks the channel, priority, icon and color from its flag and posts
 * under one fixed id, so each call replaces the previous one. hideEnabledNotification cancels that
 * same id.
 */
package com.cybevo.notificationmanager

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.TaskStackBuilder

class NotificationManager(private val context: Context) {
    companion object : SingletonHolder<NotificationManager, Context>(::NotificationManager)

    /**
     * Both notify and cancel use this id, so every post overwrites the last one and a single
     * cancel clears it.
     */
    private val MAIN_NOTIFICATION_ID = 5135315
    val CHANNEL_ID_LOW = "distract_free_notification_low"
    val CHANNEL_ID_HIGH = "distract_free_notification_high"
    /**
     * These are assigned only on API 26 and above; on older devices, reading them throws.
     */
    lateinit var channelLow: NotificationChannel
    lateinit var channelHigh: NotificationChannel

    init {
        // Get system notification manager.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        // Set up the notification channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelLow = NotificationChannel(CHANNEL_ID_LOW,
                    "Distract Hour Free - Low Priority",
                    android.app.NotificationManager.IMPORTANCE_LOW)
            // On O and above the channel's settings decide sound and vibration, so clearing them
            // here keeps both channels silent.
            channelLow.setSound(null, null)
            channelLow.vibrationPattern = null
            manager.createNotificationChannel(channelLow)

            channelHigh = NotificationChannel(CHANNEL_ID_HIGH,
                    "Distract Hour Free - High Priority",
                    android.app.NotificationManager.IMPORTANCE_HIGH)
            channelHigh.setSound(null, null)
            channelHigh.vibrationPattern = null
            manager.createNotificationChannel(channelHigh)
        }
    }

    // Show the ongoing notification.
    fun viewEnabledNotification(newNotification: Boolean) {

        val viewIntent = Intent(context, MainActivity::class.java)
        val viewPendingIntent = TaskStackBuilder.create(context).run {
            // Build the back stack for the intent.
            addParentStack(MainActivity::class.java)
            addNextIntent(viewIntent)
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
            // instead of creating new ones.
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // On O and above the channel's importance applies. Below O, PRIORITY_HIGH or PRIORITY_LOW
        // takes effect.
        val channelId = if (newNotification) CHANNEL_ID_HIGH else CHANNEL_ID_LOW
        val priority = if (newNotification) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW
        val smallIcon = if (newNotification) R.drawable.ic_notification_new
        else R.drawable.ic_notification_running

        // Get system notification manager.
        val manager = context.getSystemService(
                Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        // The channel id is used only on O and above, and older versions ignore it.
        val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle("Distract Free Hour")
                .setChannelId(channelId)
                .setSmallIcon(smallIcon)
                .setContentIntent(viewPendingIntent)
                .setSound(null)
                .setVibrate(null)
                .setPriority(priority)

        val notification = builder.build()

        // Notification.color needs Lollipop or later, and only the high-priority state is tinted
        // red.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && newNotification)
            notification.color = Color.RED

        // Plain assignment replaces any flags the builder set and leaves only the ongoing flag,
        // which keeps the user from swiping the notification away.
        notification.flags = NotificationCompat.FLAG_ONGOING_EVENT

        // Show notification.
        manager.notify(MAIN_NOTIFICATION_ID,
                notification
        )
    }

    // Hide the ongoing notification.
    fun hideEnabledNotification() {

        // Get system notification manager.
        val manager = context.getSystemService(
                Context.NOTIFICATION_SERVICE) as android.app.NotificationManager

        // Hide notification.
        manager.cancel(MAIN_NOTIFICATION_ID)
    }

}
