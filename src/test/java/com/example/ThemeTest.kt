/*
 * Checks the app theme and two gradient brushes. One test composes MyApplicationTheme inside a 1×1
 * view added to the activity and captures the colour scheme and typography it provides. The brush
 * tests create shaders directly and read their colour stops, end points and tiling from Android
 * shader fields through reflection. Comparisons use ARGB ints on both sides.
 */
package com.example

import android.graphics.Color as AndroidColor
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.ViewGroup
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import com.example.ui.theme.AnimatedRainbowShaderBrush
import com.example.ui.theme.BlackBackground
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.RainbowCyan
import com.example.ui.theme.SignatureRainbowList
import com.example.ui.theme.SubtleRainbowShaderBrush
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.Typography
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ThemeTest : AppHarness() {

    /**
     * Reads the gradient's packed colour longs and converts each one to an ARGB int, so the values
     * compare directly with Compose's toArgb().
     */
    private fun colorsOf(shader: Shader) =
        ReflectionHelpers.getField<LongArray>(shader, "mColorLongs").map { AndroidColor.toArgb(it) }

    @Test
    fun themeProvidesTheDarkSchemeAndTypography() {
        // Both values are filled from inside the composition, so they stay null unless the content
        // actually composes.
        var scheme: ColorScheme? = null
        var typography: androidx.compose.material3.Typography? = null
        // A new view composes at once; later recompositions wait for frames.
        val view = ComposeView(launch()).apply {
            setContent {
                MyApplicationTheme {
                    scheme = MaterialTheme.colorScheme
                    typography = MaterialTheme.typography
                }
            }
        }
        // Adding the view to the activity attaches it, which composes it, so the captured values
        // are set before the assertions below.
        activity.addContentView(view, ViewGroup.LayoutParams(1, 1))
        assertEquals(BlackBackground, scheme!!.background)
        assertEquals(TextPrimary, scheme!!.primary)
        assertEquals(RainbowCyan, scheme!!.tertiary)
        assertEquals(Typography, typography)
    }

    @Test
    fun animatedBrushBlendsNeighbouringColoursByPhase() {
        val base = SignatureRainbowList
        val atStart = AnimatedRainbowShaderBrush(mutableFloatStateOf(0f), base).createShader(Size(100f, 50f))
        // At phase 0 nothing is blended. The stops are base[0] to base[8] followed by base[0]
        // again, ten stops that close the loop.
        assertEquals(base.take(9).map { it.toArgb() } + base[0].toArgb(), colorsOf(atStart))

        // Phase 0.5 over ten colours starts at index 4, halfway to 5, and wraps past the ninth.
        val halfway = AnimatedRainbowShaderBrush(mutableFloatStateOf(0.5f), base).createShader(Size(100f, 50f))
        // The expected stops fit a walk from position 0.5 × 9 = 4.5 taken modulo 9. Stop k blends
        // base[(4 + k) mod 9] halfway with the next index, so stop 4 pairs base[8] with base[0]
        // and stop 5 pairs base[0] with base[1].
        val colours = colorsOf(halfway)
        assertEquals(lerp(base[4], base[5], 0.5f).toArgb(), colours[0])
        assertEquals(lerp(base[8], base[0], 0.5f).toArgb(), colours[4])
        assertEquals(lerp(base[0], base[1], 0.5f).toArgb(), colours[5])
    }

    @Test
    fun subtleBrushShiftsARepeatingGradientByItsOffset() {
        val colours = listOf(Color.Red, Color.Blue)
        val shader = SubtleRainbowShaderBrush(mutableFloatStateOf(120f), colours).createShader(Size(10f, 10f)) as LinearGradient
        val ends = listOf("mX0", "mY0", "mX1", "mY1").map { ReflectionHelpers.getField<Float>(shader, it) }
        // An offset of 120 moves the start to x = 120. The end lies 600 to the right and 400 below
        // that start, and the 10×10 size does not shrink this span.
        assertEquals(listOf(120f, 0f, 720f, 400f), ends)
        // REPEAT tiling repeats the gradient beyond its span, so changing the offset slides the
        // stripes rather than clamping them.
        assertEquals(Shader.TileMode.REPEAT, ReflectionHelpers.getField<Shader.TileMode>(shader, "mTileMode"))
        // The two colours pass through unchanged and in order.
        assertEquals(colours.map { it.toArgb() }, colorsOf(shader))
    }
}
