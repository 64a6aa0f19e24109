/*
 * Robolectric tests of the notification listener service: how it captures, ignores and reposts
 * notifications, and how its indicator behaves. Timing hangs on the listener's private
 * java.util.Timer. awaitTimer queues a zero-delay task behind whatever is due and waits for it, so
 * a test can see one manager run before it asserts. Each test creates the service first. The
 * tearDown method stops the manager so the timer thread does not outlive the test. The Store
 * singleton is cleared first because the listener reads it and empties it.
 */
package com.cybevo.notificationmanager

import android.app.Notification
import android.app.Service
import android.content.Context
import android.graphics.Color
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Waits until the manager's timer has run what is due now; throws once the timer is cancelled. */
fun awaitTimer(listener: NotificationListener) {
    val done = CountDownLatch(1)
    // The timer is private, so it is reached by reflection. java.util.Timer runs tasks one at a
    // time in order, so this task runs only after earlier due tasks.
    val timer = NotificationListener::class.java.getDeclaredField("timer").apply { isAccessible = true }
    (timer.get(listener) as Timer).schedule(object : TimerTask() {
        override fun run() = done.countDown()
    }, 0)
    // If no run happens within 10 seconds, the assertion fails instead of the test hanging.
    assertTrue(done.await(10, TimeUnit.SECONDS))
}

@RunWith(RobolectricTestRunner::class)
class NotificationListenerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val system = app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    private val shade = shadowOf(system)
    /**
     * JUnit makes a new test instance per test, so each test gets its own service; get() returns
     * it before create() has run.
     */
    private val controller = Robolectric.buildService(NotificationListener::class.java)
    private val listener = controller.get()
    private val LOW = "distract_free_notification_low"
    private val HIGH = "distract_free_notification_high"

    @Before
    fun setUp() {
        Store.instance.notifications.clear()
        controller.create()
    }

    @After
    fun tearDown() {
        listener.managerStop()
    }

    @Test
    fun capturesAnotherAppsNotificationAndCancelsItFromTheShade() {
        controller.startCommand(0, 1)
        // The first run finds an empty Store, and waiting for it means capturing starts from a
        // known state.
        awaitTimer(listener)
        val chat = held("hello")
        shadowOf(listener).addActiveNotification(chat)
        listener.onNotificationPosted(chat)

        assertEquals(listOf(chat), Store.instance.notifications)
        assertEquals(0, listener.activeNotifications.size)
    }

    @Test
    fun leavesNullOwnAlarmAndWhileOffNotificationsAlone() {
        val whileOff = held("while off")
        val own = held("own", 2, app.packageName)
        val alarm = held("wake up", 3, category = Notification.CATEGORY_ALARM)
        listOf(whileOff, own, alarm).forEach { shadowOf(listener).addActiveNotification(it) }
        // This one is posted before the manager is on, so it must be ignored.
        listener.onNotificationPosted(whileOff)
        controller.startCommand(0, 1)
        awaitTimer(listener)
        // Null, this app's own package and the alarm category are all skipped while on, so all
        // three stay active.
        listOf(null, own, alarm).forEach { listener.onNotificationPosted(it) }

        assertTrue(Store.instance.notifications.isEmpty())
        assertEquals(3, listener.activeNotifications.size)
    }

    @Test
    fun repostsHeldNotificationsUnderThisAppAndShowsTheNewIndicator() {
        // Two apps' notifications may share an id.
        Store.instance.notifications.addAll(listOf(held("one"), held("two", 1, "com.example.mail")))
        controller.startCommand(0, 1)
        awaitTimer(listener)

        val texts = shade.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
        // The null text is the indicator, which has no EXTRA_TEXT.
        assertEquals(setOf("one", "two", null), texts.toSet())
        // Reposting creates the source notification's "chat" channel under this app.
        assertNotNull(system.getNotificationChannel("chat"))
        val indicator = shade.getNotification(5135315)
        assertEquals(HIGH, indicator.channelId)
        assertEquals(Color.RED, indicator.color)
        assertTrue(Store.instance.notifications.isEmpty())
    }

    @Test
    fun withNothingHeldNoNewIndicatorIsPosted() {
        controller.startCommand(0, 1)
        awaitTimer(listener)

        assertNull(shade.getNotification(5135315))
    }

    @Test
    fun startingTurnsTheManagerOnAndStoppingOrDestroyingKeepsWhatIsHeld() {
        assertSame(listener, NotificationListener.instance)
        // Called directly to read the return value; it also turns the manager on.
        assertEquals(Service.START_STICKY, listener.onStartCommand(null, 0, 1))
        assertTrue(listener.managerEnabled)
        awaitTimer(listener)

        // A second start while on leaves the running timer, so nothing is reposted at once.
        Store.instance.notifications.add(held("kept"))
        controller.startCommand(0, 2)
        awaitTimer(listener)
        listener.managerStop()
        assertFalse(listener.managerEnabled)
        assertEquals(1, Store.instance.notifications.size)
        // After managerStop the timer is cancelled, so awaitTimer throws.
        assertThrows(IllegalStateException::class.java) { awaitTimer(listener) }

        controller.startCommand(0, 3)
        // This start switches the manager on again, so the check after destroy shows destroy alone
        // stops it.
        controller.destroy()
        assertFalse(listener.managerEnabled)
        assertThrows(IllegalStateException::class.java) { awaitTimer(listener) }
    }

    @Test
    fun indicatorIsOneOngoingNotificationThatOpensTheMainScreen() {
        // Constructing the app's NotificationManager creates both channels.
        val indicator = NotificationManager(app)
        assertEquals(setOf(LOW, HIGH), shade.notificationChannels.map { it.id }.toSet())

        indicator.viewEnabledNotification(false)
        val running = shade.getNotification(5135315)
        assertEquals(LOW, running.channelId)
        assertEquals(R.drawable.ic_notification_running, running.smallIcon.resId)
        // The flags must be exactly ONGOING_EVENT, with no other flag set.
        assertEquals(Notification.FLAG_ONGOING_EVENT, running.flags)
        running.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        indicator.viewEnabledNotification(true)
        val new = shade.getNotification(5135315)
        // One notification means the new indicator replaced the running one under the same id.
        assertEquals(1, shade.size())
        assertEquals(HIGH, new.channelId)
        assertEquals(R.drawable.ic_notification_new, new.smallIcon.resId)
        assertEquals(Color.RED, new.color)

        indicator.hideEnabledNotification()
        assertEquals(0, shade.size())
    }

    @Test
    fun removingItsOwnNotificationPostsTheRunningIndicatorAgainOnlyWhileEnabled() {
        val own = held("indicator", 5135315, app.packageName)
        // The manager is off here, so removing its own notification reposts nothing.
        listener.onNotificationRemoved(own)
        assertNull(shade.getNotification(5135315))

        controller.startCommand(0, 1)
        awaitTimer(listener)
        // Removing another app's notification must not repost the indicator; only removing this
        // app's id 5135315 does.
        listener.onNotificationRemoved(held("other"))
        assertNull(shade.getNotification(5135315))
        listener.onNotificationRemoved(own)
        assertEquals(LOW, shade.getNotification(5135315).channelId)
    }
}
