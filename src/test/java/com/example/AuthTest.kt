package com.example

import com.example.repository.AuthRepository
import com.example.ui.AppTab
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

/** Login, registration, password reset, server URL and logout against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthTest : AppHarness() {
    private val id = "driver@example.com"

    /**
     * Waits for either outcome, so a rejected login returns instead of timing out; callers then
     * read loginError or isLoggedIn.
     */
    private fun loginAndWait(identifier: String, password: String) {
        vm.performLogin(identifier, password)
        waitUntil { vm.isLoggedIn.value || vm.loginError.value != null }
    }

    /**
     * userId must hold the identifier that was typed in, here the default email.
     */
    private fun assertOnDashboard(subscribed: Boolean) {
        assertTrue(vm.isLoggedIn.value)
        assertEquals(id, vm.userId.value)
        assertEquals(AppTab.DASHBOARD, vm.currentTab.value)
        assertEquals(subscribed, vm.isSubscribed.value)
    }

    /**
     * The plan bought before logout must show again after a fresh login, so login has to read the
     * plan back from the server rather than keep it locally.
     */
    @Test
    fun loginOpensTheDashboardWithThePlanThatTheHeartbeatReports() {
        launch()
        register()
        buyPlan()
        vm.logout()
        loginAndWait(id, "secret1")
        assertOnDashboard(subscribed = true)
    }

    @Test
    fun loginErrorsShowTheServerOrLocalMessage() {
        launch()
        register()
        vm.logout()
        loginAndWait(id, "wrong-password")
        assertEquals("Incorrect password.", vm.loginError.value)

        // A blank password is rejected locally without a request, so the message is already set
        // and no wait is needed.
        vm.performLogin(id, " ")
        assertEquals("Please enter email/phone and password", vm.loginError.value)

        // The same account registered first on another phone is bound to that phone.
        OkHttpClient().newCall(
            Request.Builder().url(serverUrl + "login.php").post(
                FormBody.Builder().add("identifier", "other@example.com").add("password", "secret1")
                    .add("confirm_password", "secret1").add("device_fp", "another-phone")
                    .add("form_type", "register").build()
            ).build()
        ).execute().close()
        // The raw post bound this account to the fingerprint another-phone, and the app sends its
        // own fingerprint, so the server refuses the login.
        loginAndWait("other@example.com", "secret1")
        assertEquals("Account locked to another device.", vm.loginError.value)

        backend.block(id)
        loginAndWait(id, "secret1")
        assertEquals("Your account is blocked.", vm.loginError.value)
        assertFalse(vm.isLoggedIn.value)

        // A page with no login result and no live session is no login.
        vm.setServerUrl(serverUrl + "missing")
        // The account and password are valid, so the generic message can only come from the
        // unserved path.
        loginAndWait(id, "secret1")
        assertEquals("Login failed. Check email/phone & password.", vm.loginError.value)
        assertFalse(vm.isLoggedIn.value)
    }

    @Test
    fun registerLogsInANewAccount() {
        launch()
        register()
        assertOnDashboard(subscribed = false)
    }

    @Test
    fun registerErrorsShowTheServerOrLocalMessage() {
        launch()
        register()
        vm.logout()
        // The same default identifier is registered a second time, and the server answers with its
        // duplicate error.
        register()
        assertEquals("An account with that email/phone already exists.", vm.registerError.value)
        // These three checks run locally, so they are asserted without waiting; "12345" has five
        // characters, one short of six.
        vm.performRegister(id, "12345", "12345")
        assertEquals("Password must be at least 6 characters", vm.registerError.value)
        vm.performRegister(id, "secret1", "secret2")
        assertEquals("Passwords do not match", vm.registerError.value)
        vm.performRegister(" ", "secret1", "secret1")
        assertEquals("Please enter your email or phone number", vm.registerError.value)
    }

    @Test
    fun forgottenPasswordIsResetWithTheOtpAndTheNewOneLogsIn() {
        launch()
        register()
        vm.logout()
        vm.performForgotSendOtp("nobody@example.com")
        waitUntil { vm.forgotError.value != null }
        assertEquals("No account found with that email/phone.", vm.forgotError.value)

        vm.performForgotSendOtp(id)
        waitUntil { vm.forgotStep.value == "verify" }
        val otp = vm.forgotOtpValue.value!!
        assertEquals("Your OTP is: $otp", vm.forgotMsg.value)
        assertTrue(otp.matches(Regex("[0-9]{4}")))

        vm.performForgotReset(id, "0000", "newpass1", "newpass1") {}
        waitUntil { vm.forgotError.value != null }
        assertEquals("Invalid or expired OTP.", vm.forgotError.value)

        // A successful reset is signalled only through the callback, so the test polls a flag that
        // the callback sets.
        var callbackRan = false
        vm.performForgotReset(id, otp, "newpass1", "newpass1") { callbackRan = true }
        waitUntil { callbackRan }
        assertEquals("Password has been reset! Please login.", vm.loginNotice.value)
        assertEquals("request", vm.forgotStep.value)

        loginAndWait(id, "newpass1")
        assertTrue(vm.isLoggedIn.value)
    }

    @Test
    fun serverUrlSettingSendsTheNextRequestToTheNewServer() {
        launch()
        register()
        vm.logout()
        val other = Backend(emptyMap())
        try {
            val otherUrl = other.start(0)
            // The URL is passed without its trailing slash and reads back with it, equal to what
            // start returned.
            vm.setServerUrl(otherUrl.removeSuffix("/"))
            assertEquals(otherUrl, vm.serverUrl.value)
            loginAndWait(id, "secret1")
            assertEquals("No account found with that email/phone.", vm.loginError.value)
        } finally {
            other.stop()
        }
    }

    @Test
    fun logoutForgetsTheUserAndTheSessionButNotTheServerUrl() {
        launch()
        register()
        vm.logout()
        assertEquals(AppTab.LOGIN, vm.currentTab.value)
        assertEquals("", vm.userId.value)
        assertFalse(vm.isLoggedIn.value)
        // A new AuthRepository reaches the same stored server without the app's view model,
        // showing that logout also ended the session on the server.
        val heartbeat = runBlocking { AuthRepository(app).checkHeartbeat() }.getOrThrow()
        assertEquals("login_required", heartbeat.reason)
        assertEquals(serverUrl, PreferencesHelper(app).getBaseUrl())
    }

    @Test
    fun heartbeatLogsInAgainWithoutTheSessionAndTheSessionCookieOutlivesTheRepository() {
        launch()
        register()
        // Only the session cookies go; the saved identifier and password stay, and the heartbeat
        // uses them to log in again.
        vm.authRepository.cookieJar.clear()
        assertTrue(runBlocking { vm.authRepository.checkHeartbeat() }.getOrThrow().ok)

        // With the password changed on the server, only the kept cookie can serve a new repository.
        vm.performForgotSendOtp(id)
        waitUntil { vm.forgotOtpValue.value != null }
        var reset = false
        vm.performForgotReset(id, vm.forgotOtpValue.value!!, "newpass1", "newpass1") { reset = true }
        waitUntil { reset }
        // The saved password is now stale, so a new repository can pass this heartbeat only with
        // the session cookie that PersistentCookieJar kept in SharedPreferences.
        assertTrue(runBlocking { AuthRepository(app).checkHeartbeat() }.getOrThrow().ok)
    }

    @Test
    fun appUpdateInfoIsParsedAndANon200AnswerFails() {
        launch()
        val info = runBlocking { vm.authRepository.checkAppUpdate() }.getOrThrow()
        assertEquals("1.0.2", info.latestVersion)
        assertEquals("1.0.0", info.minimumVersion)
        assertEquals("com.ridetaker.app", info.packageName)
        assertFalse(info.forceUpdate)

        vm.setServerUrl(serverUrl + "missing")
        val failure = runBlocking { vm.authRepository.checkAppUpdate() }
        assertEquals("Check update failed with code 404", failure.exceptionOrNull()!!.message)
    }
}
