/*
 * Launches the app with overlay permission granted and checks where it starts. It must open on the
 * login tab, with a composed Compose view as the first content child, and must start the overlay
 * service. After register(), a second launch must open on the dashboard instead.
 */
package com.example

import androidx.compose.ui.platform.ComposeView
import android.view.ViewGroup
import com.example.ui.AppTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class StartTest : AppHarness() {

    @Test
    fun startsWithLoginTabThenDashboardOnceAUserIsSaved() {
        ShadowSettings.setCanDrawOverlays(true)
        launch()
        assertEquals(AppTab.LOGIN, vm.currentTab.value)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // hasComposition is true only once setContent has composed something into the view.
        assertTrue((content.getChildAt(0) as ComposeView).hasComposition)
        assertEquals(OverlayService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        register()
        assertEquals(AppTab.DASHBOARD, launch().viewModel.currentTab.value)
    }
}
