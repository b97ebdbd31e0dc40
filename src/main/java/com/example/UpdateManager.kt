/*
 * Fetches a remote update configuration on a background thread and shows an update prompt on the
 * main thread. A successful body is parsed and stored in shared preferences. A non-200 status, a
 * timeout or a parse failure replays the last stored body instead. handleResponse picks either a
 * blocking dialog or a dismissable one, and both dialogs send the user to the download URL through
 * openDownload.
 */
package com.example

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class UpdateManager(private val activity: Activity) {

    companion object {
        private const val PREFS = "app_update_cache"

        private const val BASE_URL = "https://updates.example/phone/version_check.php"

        private const val CURRENT_VERSION = "1.0.1"

        private const val PACKAGE_NAME = "com.ridetaker.app"
    }

    /**
     * Private preferences file whose only key is "last_config", holding the raw text of the last
     * good response.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns at once, because the request runs on a new thread; any dialog appears later through
     * postToUi.
     */
    fun checkForUpdate() {
        Thread {
            try {
                // A blank build version falls back to the constant, so an empty VERSION_NAME sends
                // current_version=1.0.1.
                val safeVersion =
                    BuildConfig.VERSION_NAME.takeIf { it.isNotBlank() } ?: CURRENT_VERSION

                val urlString =
                    "$BASE_URL?current_version=$safeVersion&package_name=$PACKAGE_NAME"

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // Each timeout is 8000 ms; exceeding one throws into the catch below, which uses
                // the cache.
                conn.connectTimeout = 8000
                conn.readTimeout = 8000

                // On a non-200 status the body is never read; if nothing is cached, no dialog is
                // shown at all.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    cachedConfig()?.let { cached ->
                        postToUi { handleResponse(cached) }
                    }
                    conn.disconnect()
                    return@Thread
                }

                val response = conn.inputStream.bufferedReader().use { it.readText() }
                // Parsing happens before caching, so a malformed body throws here and the previous
                // cached config is kept.
                val json = JSONObject(response)

                cacheConfig(response)

                // Dialogs must be built on the main thread, so the handling is posted there.
                postToUi { handleResponse(json) }
                conn.disconnect()

            } catch (_: Exception) {
                // Covers network, timeout and JSON errors alike; with an empty cache the failure
                // is silent.
                cachedConfig()?.let { cached ->
                    postToUi { handleResponse(cached) }
                }
            }
        }.start()
    }

    // ---------------- CORE LOGIC ----------------

    private fun handleResponse(json: JSONObject) {
        // Absent keys mean no update and no forced update, while the popup counts as enabled.
        val updateAvailable = json.optBoolean("update_available", false)
        val forceUpdate = json.optBoolean("force_update", false)
        val popupEnabled = json.optBoolean("popup_enabled", true)

        val title = json.optString("update_title", "New Update Available")
        val message = json.optString("update_message", "A new version is available.")
        // An empty default makes the download buttons do nothing.
        val downloadUrl = json.optString("download_url", "")

        // Force wins over every other flag: {"force_update":true,"update_available":false} still
        // shows the blocking dialog. The normal dialog needs both update_available and
        // popup_enabled to be true.
        if (forceUpdate) {
            showForceUpdateDialog(title, message, downloadUrl)
        } else if (updateAvailable && popupEnabled) {
            showNormalUpdateDialog(title, message, downloadUrl)
        }
    }

    // ---------------- NORMAL UPDATE ----------------

    private fun showNormalUpdateDialog(
        title: String,
        message: String,
        downloadUrl: String
    ) {
        // Skips the dialog when the activity is finishing, so no window is attached to a closing
        // screen.
        if (activity.isFinishing) return

        AlertDialog.Builder(activity)
            .setTitle("\uD83D\uDE80 $title")
            .setMessage(message)
            .setCancelable(true)
            .setNegativeButton("Later") { d, _ -> d.dismiss() }
            .setPositiveButton("Update Now") { _, _ -> openDownload(downloadUrl) }
            .show()
    }

    // ---------------- FORCE UPDATE ----------------

    private fun showForceUpdateDialog(
        title: String,
        message: String,
        downloadUrl: String
    ) {
        if (activity.isFinishing) return

        // A blank message is replaced by the built-in text. The positive button gets a null
        // listener so that it exists and can be wired in the show listener.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("\u26A0\uFE0F Update Required")
            .setMessage(
                if (message.isBlank()) {
                    "Your current version of Ride Taker is no longer supported.\n" +
                            "Please update the app to continue using our services."
                } else message
            )
            .setCancelable(false)
            .setPositiveButton("Update Now", null)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // Swallow the back key so the dialog cannot be dismissed
        dialog.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }

        // Set the click listener after showing so the button does not dismiss the dialog
        dialog.setOnShowListener {
            // getButton returns null until the dialog is shown, which is why this lookup runs in
            // the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                ?.setOnClickListener { openDownload(downloadUrl) }
        }

        dialog.show()
    }

    /**
     * Ignores blank URLs. Any exception from startActivity, such as no app to open the link, is
     * swallowed, so a forced dialog simply stays up.
     */
    private fun openDownload(downloadUrl: String) {
        if (downloadUrl.isBlank()) return
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
            )
        } catch (_: Exception) {}
    }

    // ---------------- CACHE ----------------

    private fun cacheConfig(json: String) {
        prefs.edit().putString("last_config", json).apply()
    }

    /**
     * Returns null when nothing is stored or when the stored text no longer parses.
     */
    private fun cachedConfig(): JSONObject? =
        try {
            prefs.getString("last_config", null)?.let { JSONObject(it) }
        } catch (_: Exception) {
            null
        }

    /**
     * Creates a main-looper Handler per call; the Boolean result of post is ignored by every
     * caller here.
     */
    private fun postToUi(block: () -> Unit): Boolean =
        Handler(Looper.getMainLooper()).post(block)
}
