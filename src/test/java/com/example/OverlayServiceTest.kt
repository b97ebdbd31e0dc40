/*
 * Runs OverlayService under Robolectric with overlay permission granted, using the Intent that
 * MainActivity records as its started service. The first test buys a one-day plan, then exercises
 * the floating window's buttons, the intent actions of onStartCommand, the foreground
 * notification, dragging, and the plan running out once the looper is run a day ahead. The second
 * test shows that with no plan the service stops itself as soon as it is created. The helpers find
 * the overlay among the window manager's views by its toggle button and read notification 1001.
 */
package com.example

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** OverlayService as MainActivity starts it once the app may draw over other apps. */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest : AppHarness() {

    /**
     * canDrawOverlays must be true before launch, or MainActivity starts no service and
     * nextStartedService is null.
     */
    private fun startOverlay(): OverlayService {
        ShadowSettings.setCanDrawOverlays(true)
        launch()
        // Robolectric only records the start request, so the service is built and created by hand
        // from that Intent.
        val intent = shadowOf(activity).nextStartedService
        return Robolectric.buildService(OverlayService::class.java, intent).create().get()
    }

    /** The floating window among the views that the window manager holds (the activity's too). */
    private fun overlayViews(service: OverlayService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { it.findViewById<View>(R.id.btnToggle) != null }

    /**
     * Calls onStartCommand directly with an Intent that carries only the action.
     */
    private fun command(service: OverlayService, action: String) =
        service.onStartCommand(Intent(action), 0, 1)

    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)

    private fun assertOpensDashboard(service: OverlayService) {
        assertEquals(MainActivity::class.java.name, shadowOf(service).nextStartedActivity.component!!.className)
    }

    @Test
    fun withABoughtPlanTheOverlayShowsItsControlsAndStopsWhenThePlanRunsOut() {
        // startOverlay launches a second activity, so the service finds the plan bought through
        // this first one.
        launch()
        register()
        buyPlan()
        val service = startOverlay()
        val started = shadowOf(service).lastForegroundNotification
        assertEquals("Auto Accept Running", started.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Filter: ₹50 - ₹100 | Tap 'Hide Icon' to run in background", started.extras.getString(Notification.EXTRA_TEXT))

        val view = overlayViews(service).single()
        val fare = view.findViewById<TextView>(R.id.tvFareRange)
        // The fare filter is off by default, so the range 50 to 100 shows with an OFF mark and the
        // zone status line is hidden.
        assertEquals("₹50-₹100 (OFF)", fare.text.toString())
        assertEquals(View.GONE, view.findViewById<TextView>(R.id.tvZoneFilterStatus).visibility)

        // These saved changes show only after the click refreshes the window: the fare text loses
        // its OFF mark and the no-zone line reports no locations.
        FareFilterManager(app).setFilterEnabled(true)
        LocationFilterManager(app).setNoZoneEnabled(true)
        val toggle = view.findViewById<ImageButton>(R.id.btnToggle)
        assertEquals(android.R.drawable.presence_online, shadowOf(toggle.drawable).createdFromResId)
        // One tap turns the engine off, swaps the icon, shows a toast and retitles notification
        // 1001.
        toggle.performClick()
        assertEquals(android.R.drawable.presence_offline, shadowOf(toggle.drawable).createdFromResId)
        assertEquals("Auto Accept Stopped", ShadowToast.getTextOfLatestToast())
        assertFalse(PreferencesHelper(app).isEnabled())
        assertEquals("Monitoring Rides", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("₹50-₹100", fare.text.toString())
        assertEquals("NoZone: ON (No locs)", view.findViewById<TextView>(R.id.tvNoZoneFilterStatus).text.toString())
        // The action flips the engine back on, just as the button does.
        command(service, OverlayService.ACTION_TOGGLE)
        assertEquals("Auto Accept Started", ShadowToast.getTextOfLatestToast())
        assertTrue(PreferencesHelper(app).isEnabled())

        // This button hides the whole window, and the notification's single action then offers to
        // show it again.
        view.findViewById<ImageButton>(R.id.btnToggleFilter).performClick()
        assertEquals(View.GONE, view.visibility)
        assertEquals("Show Icon", notification().actions.single().title)
        command(service, OverlayService.ACTION_SHOW_OVERLAY)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("Hide Icon", notification().actions.single().title)
        command(service, OverlayService.ACTION_HIDE_OVERLAY)
        // Hiding once more and then toggling visibility brings the window back.
        assertFalse(OverlayService.isOverlayIconVisible())
        command(service, OverlayService.ACTION_TOGGLE_OVERLAY_VISIBILITY)
        assertEquals(View.VISIBLE, view.visibility)

        // The dashboard button, a tap on the fare text and the intent action must each start
        // MainActivity.
        view.findViewById<ImageButton>(R.id.btnDashboard).performClick()
        assertOpensDashboard(service)
        fare.performClick()
        assertOpensDashboard(service)
        command(service, OverlayService.ACTION_OPEN_DASHBOARD)
        assertOpensDashboard(service)

        val now = SystemClock.uptimeMillis()
        // The finger moves by (50, 60) between DOWN and MOVE, and the window's position already
        // changes without an ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400f, 500f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 450f, 560f, 0))
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(150, 360), listOf(params.x, params.y))

        // Running the looper a day and three seconds ahead takes the one-day plan past its end, so
        // the service's checks stop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1).plusSeconds(3))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Plan Expired! Auto Accept Overlay Stopped.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAPlanTheServiceStopsAtOnceWithTheEngineOff() {
        // The engine flag is set beforehand so the test can see the service turn it off.
        PreferencesHelper(app).setEnabled(true)
        val service = startOverlay()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Plan Expired! Auto Accept Overlay Stopped.", ShadowToast.getTextOfLatestToast())
        assertFalse(PreferencesHelper(app).isEnabled())
        assertFalse(OverlayService.isOverlayRunning())
        // No overlay view is left in the window manager after the stop.
        assertTrue(overlayViews(service).isEmpty())
    }
}
