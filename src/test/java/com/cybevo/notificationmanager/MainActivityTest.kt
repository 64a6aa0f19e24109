/*
 * Robolectric tests of the main screen that drive it through the shared Store singleton and the
 * listener's static instance. Both are reset before each test so no test sees another's state.
 * Helpers read the list back as title strings after idling the main looper. They read the options
 * menu from the action bar. The indicator and started activities or services are checked through
 * shadows of the system notification manager, the application and the activity.
 */
package com.cybevo.notificationmanager

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Menu
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
    // The pending intent uses id as its request code and "open " plus the text as its action, so
    // each notification's intent is distinct and a test can tell which one was sent by its action.
    val notification = Notification.Builder(app, "chat")
            .setSmallIcon(android.R.drawable.star_on)
            .setContentText(text)
            .setCategory(category)
            .setContentIntent(PendingIntent.getActivity(app, id, Intent("open $text"), PendingIntent.FLAG_IMMUTABLE))
            .build()
    // Package is both the posting and the op package, and tag is null, so two held notifications
    // differ only by package and id.
    return StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, 0)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val system = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    /**
     * The shadow reads back what was posted to the shade, such as getNotification by id and size.
     */
    private val shade = shadowOf(system)

    @Before
    fun setUp() {
        Store.instance.notifications.clear()
        // With no instance, the activity finds no running listener, which is the case
        // enableWithoutAListenerOnlyPostsTheIndicator relies on.
        NotificationListener.instance = null
    }

    /** Opens the main screen with listener access granted, so that it opens nothing else. */
    private fun launch(): MainActivity {
        // Listing the listener's component in this secure setting is what counts as granted
        // access, so the activity does not open the listener settings.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, NotificationListener::class.java).flattenToString())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun rows(activity: MainActivity): List<String> {
        // Adapter updates and layout are posted to the main looper, so they are run first or the
        // children would still show the old rows.
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.recyclerView
        // Only laid-out children are read, in screen order. A row without a title reads as the
        // string "null".
        return (0 until list.childCount).map { (list.getChildViewHolder(list.getChildAt(it)) as ViewHolder).title?.text.toString() }
    }

    /** The options menu as the action bar holds it. */
    private fun menu(activity: MainActivity): Menu {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<Toolbar>(android.support.v7.appcompat.R.id.action_bar).menu
    }

    @Test
    fun openingTheMainScreenListsHeldNotificationsStartsTheListenerAndPostsTheRunningIndicator() {
        // This activity is built without the access setting, unlike launch(), so it opens the
        // listener settings.
        Store.instance.notifications.addAll(listOf(held("one"), held("two", 2)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(listOf("one", "two"), rows(activity))
        assertEquals(NotificationListener::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The running indicator goes on the low channel; the high channel is for new held
        // notifications.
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
        // SwipeRefreshLayout keeps its refresh listener in a private field with no getter, so it
        // is read by reflection and called directly, as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipeContainer) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        assertEquals(listOf("late"), rows(activity))
        // The refresh handler must switch the spinner off itself, since isRefreshing was set true
        // by hand.
        assertFalse(activity.swipeContainer.isRefreshing)
    }

    @Test
    fun comingBackShowsWhatWasAddedWhileAway() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Adding while paused means the row can only appear if resuming redraws from the Store.
        controller.pause()
        Store.instance.notifications.add(held("while away"))
        controller.resume()

        assertEquals(listOf("while away"), rows(controller.get()))
    }

    @Test
    fun tappingARowSendsItsIntentAndRemovesOnlyThatRow() {
        // Notification.Builder keeps a styled text as it is, not as a String.
        val styled = SpannableString("two").apply { setSpan(StyleSpan(Typeface.BOLD), 0, 3, 0) }
        // The middle row's text is a SpannableString, so the row's toString() must still read
        // "two".
        Store.instance.notifications.addAll(listOf(held("one"), held(styled, 2), held("three", 3)))
        val activity = launch()
        assertEquals(listOf("one", "two", "three"), rows(activity))

        // The holder is fetched by adapter position 1 because the tap is made on the row's own
        // view.
        val row = activity.recyclerView.findViewHolderForAdapterPosition(1) as ViewHolder
        assertNotNull(row.icon?.drawable)
        row.view.performClick()

        // The sent pending intent shows up as the started activity, carrying the action built in
        // held().
        assertEquals("open two", shadowOf(activity).nextStartedActivity.action)
        assertEquals(listOf("one", "three"), rows(activity))
    }

    @Test
    fun theTimerEmptyingTheStoreRedrawsTheListAndARowTappedMeanwhileStillOpens() {
        Store.instance.notifications.addAll(listOf(held("one"), held("two", 2)))
        val activity = launch()
        // The holder is taken before the timer runs, so it is the row as first bound.
        val row = activity.recyclerView.findViewHolderForAdapterPosition(1) as ViewHolder
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        // One timer run reposts what the Store holds and empties it; the manager is then stopped
        // so its timer does not outlive the test.
        listener.managerStart()
        awaitTimer(listener)
        listener.managerStop()

        assertEquals(emptyList<String>(), rows(activity))
        // The tap on the row as it was, before the redraw reached it.
        row.view.performClick()
        assertEquals("open two", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun clearAllClearsTheShadeAndEmptiesTheList() {
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        // addActiveNotification makes the notification appear in activeNotifications, which clear
        // all must empty.
        shadowOf(listener).addActiveNotification(held("in the shade"))
        Store.instance.notifications.add(held("held", 2))
        val activity = launch()

        shadowOf(activity).clickMenuItem(R.id.action_notification_clear_all)

        // Zero active notifications shows that clear all reached the listener; the empty list
        // shows the Store was cleared too.
        assertEquals(0, listener.activeNotifications.size)
        assertEquals(emptyList<String>(), rows(activity))
    }

    @Test
    fun enableAndDisableTurnTheManagerAndTheIndicatorOnAndOff() {
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        val activity = launch()
        val item = R.id.action_notification_enable_or_disable
        assertEquals("Enable", menu(activity).findItem(item).title)
        // The activity's start already posted the running indicator, so the shade is emptied to
        // prove that the click posts it.
        system.cancelAll()

        shadowOf(activity).clickMenuItem(item)
        assertTrue(listener.managerEnabled)
        assertNotNull(shade.getNotification(5135315))
        // The menu title follows the listener's state, so it flips only when a listener exists.
        assertEquals("Disable", menu(activity).findItem(item).title)

        shadowOf(activity).clickMenuItem(item)
        assertFalse(listener.managerEnabled)
        assertNull(shade.getNotification(5135315))
        assertEquals("Enable", menu(activity).findItem(item).title)
    }

    @Test
    fun enableWithoutAListenerOnlyPostsTheIndicator() {
        val activity = launch()
        system.cancelAll()
        shadowOf(activity).clickMenuItem(R.id.action_notification_enable_or_disable)

        assertNotNull(shade.getNotification(5135315))
        // With no listener there is nothing to turn on, so the title stays "Enable" even though
        // the indicator is posted.
        assertEquals("Enable", menu(activity).findItem(R.id.action_notification_enable_or_disable).title)
    }

    @Test
    fun hiddenItemsStillOpenTheListenerSettingsAndTheAppDetails() {
        val activity = launch()
        val menu = menu(activity)
        assertFalse(menu.findItem(R.id.action_notification_settings).isVisible)
        assertFalse(menu.findItem(R.id.action_application_info).isVisible)

        // clickMenuItem dispatches to the activity's item handler even for items that are not
        // visible.
        shadowOf(activity).clickMenuItem(R.id.action_notification_settings)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity).clickMenuItem(R.id.action_application_info)
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        // The details screen is opened for this app's own package as a package: URI.
        assertEquals("package:com.cybevo.notificationmanager", details.dataString)
    }
}
