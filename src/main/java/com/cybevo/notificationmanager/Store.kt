/*
 * Holds one process-wide list of notifications, created when the companion loads. The synchronized
 * wrapper guards single calls only, so iterating the list needs a manual lock.
 */
package com.cybevo.notificationmanager

import android.service.notification.StatusBarNotification
import java.util.Collections

class Store private constructor() {

    companion object {
        // Singleton
        lateinit var instance: Store

        init {
            instance = Store()
        }

    }

    // Thread-safe list of notifications.
    val notifications = Collections.synchronizedList(arrayListOf<StatusBarNotification>())

}
