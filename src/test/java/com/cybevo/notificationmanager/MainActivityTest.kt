package com.cybevo.notificationmanager

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.support.v4.widget.SwipeRefreshLayout
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A notification as the listener receives it, from another app unless pkg says otherwise. */
fun held(text: CharSequence, id: Int = 1, pkg: String = "com.example.chat", category: String? = null): StatusBarNotification {
    val app = RuntimeEnvironment.getApplication()
    val notification = Notification.Builder(app, "chat")
            .setSmallIcon(android.R.drawable.star_on)
            .setContentText(text)
            .setCategory(category)
            .setContentIntent(PendingIntent.getActivity(app, id, Intent("open $text"), PendingIntent.FLAG_IMMUTABLE))
            .build()
    return StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, 0)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val system = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    private val shade = shadowOf(system)

    @Before
    fun setUp() {
        Store.instance.notifications.clear()
        NotificationListener.instance = null
    }

    /** Opens the main screen with listener access granted, so that it opens nothing else. */
    private fun launch(): MainActivity {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, NotificationListener::class.java).flattenToString())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun rows(activity: MainActivity): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.recyclerView
        return (0 until list.childCount).map { (list.getChildViewHolder(list.getChildAt(it)) as ViewHolder).title?.text.toString() }
    }

    @Test
    fun openingTheMainScreenListsHeldNotificationsStartsTheListenerAndPostsTheRunningIndicator() {
        Store.instance.notifications.addAll(listOf(held("one"), held("two", 2)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(listOf("one", "two"), rows(activity))
        assertEquals(NotificationListener::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("distract_free_notification_low", shade.getNotification(5135315).channelId)
        // Without listener access the listener settings open; with it, nothing does.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(launch()).nextStartedActivity)
    }

    @Test
    fun pullToRefreshRedrawsFromTheStoreAndStopsTheSpinner() {
        val activity = launch()
        Store.instance.notifications.add(held("late"))
        activity.swipeContainer.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipeContainer) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        assertEquals(listOf("late"), rows(activity))
        assertFalse(activity.swipeContainer.isRefreshing)
    }

    @Test
    fun comingBackShowsWhatWasAddedWhileAway() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.pause()
        Store.instance.notifications.add(held("while away"))
        controller.resume()

        assertEquals(listOf("while away"), rows(controller.get()))
    }
}
