/*
 * Shows the notifications held in the shared Store list and lets the user clear them, pause or
 * resume the listener service, and open system settings. onCreate binds the RecyclerView straight
 * to Store.instance.notifications, so every redraw reads the live list. The list redraws on
 * resume, on swipe, after a clear, and when the listener broadcasts STORE_CLEARED. The menu reads
 * its state from NotificationListener.instance, and its listener calls do nothing while that is
 * null.
 */
package com.cybevo.notificationmanager

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {
    // Redraws the list once the listener's timer has emptied the store, as the rows on screen would
    // otherwise point past its end.
    private val storeCleared = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter keeps a reference to the store's list, not a copy, so notifyDataSetChanged
        // is enough to show changes made by the listener.
        recyclerView.adapter = NotificationAdapter(Store.instance.notifications, this)
        recyclerView.adapter?.notifyDataSetChanged()
        // A swipe only redraws from the store and fetches nothing, so the spinner is stopped at
        // once.
        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                recyclerView.adapter?.notifyDataSetChanged()
                swipeContainer.isRefreshing = false
            }
        })
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(storeCleared, IntentFilter(NotificationListener.STORE_CLEARED))

        // Starting the service runs its onStartCommand, which turns the manager on if it is off.
        // Receiving notifications still needs the access checked below.
        startService(Intent(this, NotificationListener::class.java))

        NotificationManager.getInstance(applicationContext).viewEnabledNotification(false)

        // If the user did not turn the notification listener service on we prompt him to do so
        val notificationListenerEnabled = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")?.contains(ComponentName(this, NotificationListener::class.java).flattenToString()) ?: false
        // The secure setting holds the flattened component names of granted listeners. A null
        // setting, as on a fresh install, counts as not granted and opens the access screen.
        if (!notificationListenerEnabled) {
            startActivity(NotificationListener.getIntentNotificationListenerSettings())
        }
    }

    override fun onResume() {
        super.onResume()

        // Notifications captured while the activity was in the background appear on return.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(storeCleared)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Hide a few menu items
        menu.findItem(R.id.action_application_info)?.isVisible = false
        menu.findItem(R.id.action_notification_settings)?.isVisible = false

        // Show whether the notification handling is turned on or off
        val isEnabled = NotificationListener.instance?.managerEnabled ?: false
        // With no running listener instance, the title reads Enable.
        menu.findItem(R.id.action_notification_enable_or_disable).title = if (isEnabled) "Disable" else "Enable"

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_notification_clear_all -> {
                // Clears the status bar's clearable notifications through the listener and empties
                // the store, so the next timer run has nothing to repost.
                NotificationListener.instance?.cancelAllNotifications()
                Store.instance.notifications.clear()
                recyclerView.adapter?.notifyDataSetChanged()
                return true
            }

            R.id.action_notification_enable_or_disable -> {
                // Handle notifications
                // If notifications are enabled we disable
                // Else we enable notifications
                if (NotificationListener.instance?.managerEnabled ?: false) {
                    // The manager stops its timer, so held notifications stay in the store. They
                    // are reposted at once on restart, as the new timer's first run has no delay.
                    NotificationManager.getInstance(this).hideEnabledNotification()
                    NotificationListener.instance?.managerStop()
                } else {
                    NotificationManager.getInstance(this).viewEnabledNotification(false)
                    NotificationListener.instance?.managerStart()
                }

                // Update menu title
                invalidateOptionsMenu()

                return true
            }

            R.id.action_notification_settings -> {
                startActivity(NotificationListener.getIntentNotificationListenerSettings())
                return true
            }

            R.id.action_application_info -> {
                // Opens the system app details screen for this package.
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+packageName)))
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
