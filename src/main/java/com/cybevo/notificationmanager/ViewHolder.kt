/*
 * Holds one list row's view and looks up its title and icon once, each null when the row's layout
 * lacks that id.
 */
package com.cybevo.notificationmanager

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * One row of the notification list: its text and its small icon.
 */
class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView? = view.findViewById(R.id.title)
    val icon: ImageView? = view.findViewById(R.id.icon)
}
