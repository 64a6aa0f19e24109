package com.cybevo.notificationmanager

import android.content.Context
import android.os.Build
import android.service.notification.StatusBarNotification
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Shows the shared store list, so the row count always follows that list.
 */
class NotificationAdapter: RecyclerView.Adapter<ViewHolder> {
    val items: List<StatusBarNotification>
    val context: Context

    constructor(items: List<StatusBarNotification>, context: Context) : super() {
        this.items = items
        this.context = context
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.notification_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sbn = items[position]
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The row's notification is captured at bind time, as the timer may empty the
                // store before the list is redrawn. It is removed by itself, in one call under the
                // store's lock.
                sbn.notification?.contentIntent?.send()
                Store.instance.notifications.remove(sbn)
                notifyDataSetChanged()
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val notification = sbn.notification
            val extras = notification?.extras

            // Text is taken from android.text, then android.bigText, then android.tickerInfo. A
            // styled CharSequence is shown with its style.
            holder.title?.text = (extras?.get("android.text") ?: extras?.get("android.bigText") ?: extras?.get("android.tickerInfo")) as? CharSequence
        } else {
            holder.title?.text = "New notification, click here"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val notification = sbn.notification

            // Icon-based small icons need API 23. On older versions the row keeps its inflated
            // icon.
            holder.icon?.setImageIcon(notification?.smallIcon)
        }
    }
}
