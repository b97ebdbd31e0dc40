/*
 * Starts the app once under Robolectric and prints the state it reaches instead of asserting
 * anything. A plain HTTP backend runs on a free loopback port, and an HTTPS server runs on 443
 * with the keystore under target/tls. After setup, the view model is pointed at the backend and
 * the overlay service the activity asked for is created. The main looper is then pumped until an
 * alert dialog appears or three seconds pass. The backend is stopped in finally even when setup
 * throws.
 */
package com.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import stubs.Backend

/**
 * Starts the app in Robolectric, no test: `mvn -B test -Dtest=StartApp` (README). The backend and
 * update-server stand-ins run on loopback; -Dlatest=... and -Dminimum=... set their release.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // Only properties that are set become entries. For example, -Dlatest=1.0.3 alone gives
        // {latest=1.0.3}, and Backend fills in its own default minimum.
        val release = listOf("latest", "minimum").mapNotNull { key -> System.getProperty(key)?.let { key to it } }.toMap()
        val backend = Backend(release)
        // Port 0 lets the OS choose a free port; the returned base URL carries the chosen one.
        val serverUrl = backend.start(0)
        backend.startTls(443, "target/tls/updates.p12")
        try {
            ShadowSettings.setCanDrawOverlays(true)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.viewModel.setServerUrl(serverUrl)
            // Android would now create the service that the activity started.
            shadowOf(activity).nextStartedService?.let { Robolectric.buildService(OverlayService::class.java, it).create() }
            val end = System.currentTimeMillis() + 3000
            // Each round idles the main looper so posted work runs, then sleeps 50 ms so replies
            // from the background can arrive. The loop gives up after 3000 ms.
            while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("Server URL: ${activity.viewModel.serverUrl.value}")
            println("Tab: ${activity.viewModel.currentTab.value}")
            println("OverlayService running: ${OverlayService.isOverlayRunning()}")
            println("Update dialog: ${ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title } ?: "none"}")
            println("Latest toast: ${ShadowToast.getTextOfLatestToast() ?: "none"}")
        } finally {
            backend.stop()
        }
    }
}
