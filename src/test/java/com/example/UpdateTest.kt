/*
 * Each test starts a fresh HTTPS server with its own latest and minimum versions, launches the app
 * and waits up to three seconds for an alert dialog. A latest of 1.0.3 gives the normal dialog,
 * whose positive button opens the download URL. A minimum of 1.0.3 gives a non-cancelable "Update
 * Required" dialog. A latest of 1.0.2 gives no dialog. The last test checks that an answer from an
 * earlier launch is still shown once the server is gone.
 */
package com.example

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.Backend

/** UpdateManager against the update-server stand-in at https://updates.example (hosts file). */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppHarness() {
    private var updates: Backend? = null

    private fun updateServer(latest: String, minimum: String = "1.0.0") {
        // Stops any earlier server first, because the new one binds the same port 443.
        updates?.stop()
        updates = Backend(mapOf("latest" to latest, "minimum" to minimum, "url" to "https://updates.example/app.apk"))
            .apply { startTls(443, "target/tls/updates.p12") }
    }

    @After
    fun stopUpdateServer() {
        updates?.stop()
    }

    private fun dialogAfterLaunch(): AlertDialog? {
        launch()
        // runCatching swallows the timeout from waitUntil, so when no dialog appears the result is
        // null instead of a failure; noNewerReleaseShowsNoDialog relies on that.
        runCatching { waitUntil(seconds = 3) { ShadowAlertDialog.getLatestAlertDialog() != null } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerReleaseOpensTheNormalDialogAndUpdateNowOpensTheDownload() {
        updateServer(latest = "1.0.3")
        val dialog = dialogAfterLaunch()!!
        assertEquals("\uD83D\uDE80 New Update Available", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the click's work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/app.apk", opened.dataString)
    }

    @Test
    fun minimumAboveCurrentForcesTheUpdateRequiredDialog() {
        updateServer(latest = "1.0.3", minimum = "1.0.3")
        val dialog = dialogAfterLaunch()!!
        assertEquals("\u26A0\uFE0F Update Required", shadowOf(dialog).title)
        // A required update must not be dismissable by cancelling.
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun noNewerReleaseShowsNoDialog() {
        updateServer(latest = "1.0.2")
        assertNull(dialogAfterLaunch())
    }

    @Test
    fun unreachableServerFallsBackToTheCachedAnswer() {
        updateServer(latest = "1.0.3")
        // The first launch reaches the server. The server is then stopped and the recorded dialogs
        // are cleared, so the second dialog can only come from what the first launch kept.
        dialogAfterLaunch()!!.dismiss()
        updates!!.stop()
        ShadowAlertDialog.reset()
        assertEquals("\uD83D\uDE80 New Update Available", shadowOf(dialogAfterLaunch()!!).title)
    }
}
