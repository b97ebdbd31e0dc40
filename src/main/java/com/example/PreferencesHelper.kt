package com.example

import android.content.Context
import android.os.SystemClock
import java.util.UUID

/**
 * The app's saved state: the engine and icon flags, the signed-in user, the plan's countdown as of
 * the last server sync, the device fingerprint and the API server's URL.
 */
class PreferencesHelper(context: Context) {

    companion object {
        private const val DEFAULT_BASE_URL = "https://api-host.example/"

        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_IDENTIFIER = "user_identifier"
        private const val KEY_PASSWORD = "saved_password"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_SUBSCRIBED = "is_subscribed"
        private const val KEY_SYNC_SECONDS = "sync_seconds_left"
        private const val KEY_SYNC_ELAPSED = "sync_elapsed_ms"
        private const val KEY_PLAN_EXPIRES = "plan_expires_ts"
    }

    private val prefs = context.getSharedPreferences("ride_taker_prefs", Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean("enabled", false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("enabled", enabled).apply()
    }

    fun isFloatingIconVisible(): Boolean = prefs.getBoolean("floating_icon_visible", true)

    fun setFloatingIconVisible(visible: Boolean) {
        prefs.edit().putBoolean("floating_icon_visible", visible).apply()
    }

    fun setMultiAppModeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("multi_app_mode", enabled).apply()
    }

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun setUserId(userId: String) {
        prefs.edit().putString(KEY_USER_ID, userId).apply()
    }

    fun getUserIdentifier(): String? = prefs.getString(KEY_USER_IDENTIFIER, null)

    fun setUserIdentifier(identifier: String) {
        prefs.edit().putString(KEY_USER_IDENTIFIER, identifier).apply()
    }

    fun getSavedPassword(): String? = prefs.getString(KEY_PASSWORD, null)

    fun setSavedPassword(password: String) {
        prefs.edit().putString(KEY_PASSWORD, password).apply()
    }

    fun setAuthToken(token: String) {
        prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()
    }

    fun isSubscribed(): Boolean = prefs.getBoolean(KEY_SUBSCRIBED, false)

    fun setSubscribed(subscribed: Boolean) {
        prefs.edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply()
    }

    fun getPlanName(): String? = prefs.getString("plan_name", null)

    /**
     * Records the server's remaining seconds as of now, on the monotonic clock and as the plan's
     * wall-clock end.
     */
    fun updateServerSyncTime(secondsLeft: Long) {
        prefs.edit()
            .putLong(KEY_SYNC_SECONDS, secondsLeft)
            .putLong(KEY_SYNC_ELAPSED, SystemClock.elapsedRealtime())
            .putLong(KEY_PLAN_EXPIRES, System.currentTimeMillis() / 1000L + secondsLeft)
            .putBoolean(KEY_SUBSCRIBED, secondsLeft > 0)
            .apply()
    }

    /** The plan's wall-clock end in epoch seconds, 0 before any sync. */
    fun getPlanExpiresTs(): Long = prefs.getLong(KEY_PLAN_EXPIRES, 0L)

    /**
     * The synced seconds less the monotonic time since the sync. After a reboot the monotonic
     * clock starts again below the sync time, and the wall-clock end is used instead.
     */
    fun getMonotonicSecondsRemaining(): Long {
        if (!prefs.contains(KEY_SYNC_ELAPSED)) return 0L
        val syncedAt = prefs.getLong(KEY_SYNC_ELAPSED, 0L)
        val now = SystemClock.elapsedRealtime()
        val remaining = if (now >= syncedAt) {
            prefs.getLong(KEY_SYNC_SECONDS, 0L) - (now - syncedAt) / 1000L
        } else {
            getPlanExpiresTs() - System.currentTimeMillis() / 1000L
        }
        return remaining.coerceAtLeast(0L)
    }

    fun getDeviceFingerprint(): String {
        prefs.getString("device_fp", null)?.let { return it }
        val fingerprint = UUID.randomUUID().toString()
        prefs.edit().putString("device_fp", fingerprint).apply()
        return fingerprint
    }

    fun getBaseUrl(): String = prefs.getString("base_url", null) ?: DEFAULT_BASE_URL

    fun setBaseUrl(url: String) {
        val trimmed = url.trim()
        prefs.edit().putString("base_url", if (trimmed.endsWith("/")) trimmed else "$trimmed/").apply()
    }

    /** Forgets the user and the plan; the device fingerprint and the server URL stay. */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_USER_ID)
            .remove(KEY_USER_IDENTIFIER)
            .remove(KEY_PASSWORD)
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_SUBSCRIBED)
            .remove(KEY_SYNC_SECONDS)
            .remove(KEY_SYNC_ELAPSED)
            .remove(KEY_PLAN_EXPIRES)
            .apply()
    }
}
