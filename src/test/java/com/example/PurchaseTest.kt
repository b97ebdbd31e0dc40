package com.example

import android.content.Context
import android.os.Looper
import com.example.ui.AppTab
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** Buying a plan, its countdown and expiry, and the heartbeat loop that keeps it in sync. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest : AppHarness() {
    /**
     * One day in seconds, 86400.
     */
    private val day = 24 * 3600L

    private fun advanceClock(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun switchFiltersOn() {
        vm.prefs.setEnabled(true)
        vm.prefs.setMultiAppModeEnabled(true)
        vm.fareFilter.setFilterEnabled(true)
        vm.fareFilter.setDistanceFilterEnabled(true)
        vm.locationFilter.setDriverZoneEnabled(true)
        vm.locationFilter.setNoZoneEnabled(true)
    }

    private fun assertFiltersOff() {
        assertFalse(vm.prefs.isEnabled())
        assertFalse(vm.fareFilter.isFilterEnabled())
        assertFalse(vm.locationFilter.isDriverZoneEnabled())
        assertFalse(vm.locationFilter.isNoZoneEnabled())
        // The default passed is true, so the check fails if the key was removed rather than set to
        // false.
        assertFalse(app.getSharedPreferences("fare_filter", Context.MODE_PRIVATE).getBoolean("distance_filter_enabled", true))
        assertFalse(app.getSharedPreferences("ride_taker_prefs", Context.MODE_PRIVATE).getBoolean("multi_app_mode", true))
    }

    @Test
    fun paidOrderAddsItsDaysToTheLoggedInUsersPlan() {
        launch()
        register()
        vm.createOrder("1day", 49.0, 1)
        waitUntil { vm.activeOrderQr.value != null }
        val qr = vm.activeOrderQr.value!!
        assertEquals("1day", qr.planName)
        assertEquals(49.0, qr.amount, 0.0)
        // The UPI link must end with the order id as its tn parameter.
        assertTrue(qr.upiUri.startsWith("upi://pay?") && qr.upiUri.endsWith("tn=${qr.orderId}"))

        // Before payment, and for an unknown order, verification returns null and the plan stays
        // off.
        assertNull(runBlocking { vm.checkOrderVerification(qr.orderId) })
        assertNull(runBlocking { vm.checkOrderVerification("ORD-UNKNOWN") })
        assertFalse(vm.isSubscribed.value)

        backend.markPaid(qr.orderId)
        // For a logged-in user a verified order also returns null, because the days go to that
        // account instead of to new credentials.
        assertNull(runBlocking { vm.checkOrderVerification(qr.orderId) })
        assertTrue(vm.isSubscribed.value)
        // The check allows five seconds between payment and this line; 86400 s shows as the day
        // field "01".
        assertTrue(vm.secondsRemaining.value in day - 5..day)
        assertEquals("01", vm.daysStr.value)
        assertTrue(vm.upgradeSuccessMessage.value!!.contains("+1 Days added to account: driver@example.com"))
        assertEquals(AppTab.DASHBOARD, vm.currentTab.value)
    }

    @Test
    fun guestPurchaseReturnsNewCredentialsThatLogInWithThePlan() {
        launch()
        vm.createOrder("7day", 199.0, 7)
        waitUntil { vm.activeOrderQr.value != null }
        val orderId = vm.activeOrderQr.value!!.orderId
        backend.markPaid(orderId)
        val credentials = runBlocking { vm.checkOrderVerification(orderId) }!!
        assertEquals(credentials, vm.createdCredentials.value)
        // A guest purchase creates an account whose generated id starts with RT.
        assertTrue(credentials.userId.startsWith("RT") && credentials.password.isNotBlank())
        assertTrue(credentials.planExpires!!.isNotBlank())

        vm.performLogin(credentials.userId, credentials.password)
        waitUntil { vm.isLoggedIn.value }
        assertTrue(vm.isSubscribed.value)
    }

    @Test
    fun orderWithoutALiveSessionOrSavedCredentialsAsksToLogIn() {
        launch()
        val result = runBlocking { vm.authRepository.createOrder("1day", 49.0, 1, "ghost@example.com") }
        // This identifier has no session or saved password, so createOrder fails with the login
        // prompt instead of creating an order.
        assertEquals("Please create an account or login first to buy a plan.", result.exceptionOrNull()!!.message)
    }

    @Test
    fun countdownFollowsTheMonotonicClockAndExpiryTurnsEveryFilterOff() {
        launch()
        assertEquals("Not Activated", vm.expiryFormatted.value)
        register()
        buyPlan()
        val format = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
        // The shown end is parsed back; 120 s of slack covers the minute-level format and the
        // test's own run time.
        val shownEnd = format.parse(vm.expiryFormatted.value)!!.time / 1000
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 + day - shownEnd) <= 120)

        switchFiltersOn()
        advanceClock(Duration.ofHours(1))
        // After one hour the remaining time drops to 82800 s or just below, which reads as 00
        // days, 22 h and 59 min.
        waitUntil { vm.secondsRemaining.value <= 23 * 3600 }
        assertTrue(vm.secondsRemaining.value > 23 * 3600 - 10)
        assertEquals(listOf("00", "22", "59"), listOf(vm.daysStr.value, vm.hoursStr.value, vm.minutesStr.value))

        advanceClock(Duration.ofDays(1))
        // runCatching turns assertFiltersOff into a condition that can be polled until expiry has
        // switched every filter off.
        waitUntil { !vm.isSubscribed.value && runCatching { assertFiltersOff() }.isSuccess }
        assertEquals(0L, vm.secondsRemaining.value)
        assertEquals("00", vm.secondsStr.value)
        assertFiltersOff()
    }

    @Test
    fun heartbeatLoopSyncsThePlanSwitchesFiltersOffOnFailureAndLogsOutABlockedUser() {
        launch()
        register()
        buyPlan()
        // Two hours ahead the local countdown reads about 22 h, so a value above 23 h can only
        // come from the server's real-time figure.
        advanceClock(Duration.ofHours(2))
        // Every 30 s: the server's remaining time replaces the local countdown.
        waitUntil(seconds = 40) { vm.secondsRemaining.value > 23 * 3600 }

        switchFiltersOn()
        val forgetful = Backend(emptyMap())
        try {
            vm.setServerUrl(forgetful.start(0))
            waitUntil(seconds = 40) { !vm.isSubscribed.value && runCatching { assertFiltersOff() }.isSuccess }
            assertTrue(vm.isLoggedIn.value)
        } finally {
            forgetful.stop()
        }

        vm.setServerUrl(serverUrl)
        // Once the account is blocked on the original server, the next heartbeat logs the user out
        // to the login tab.
        backend.block("driver@example.com")
        waitUntil(seconds = 40) { vm.currentTab.value == AppTab.LOGIN }
        assertFalse(vm.isLoggedIn.value)
        assertEquals("", vm.userId.value)
    }
}
