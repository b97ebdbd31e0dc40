package com.example.ui.theme

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb

/**
 * A custom Android Shader wrapper built as a Compose ShaderBrush.
 * It takes a dynamic animated float offset to scroll the rainbow gradient
 * diagonally across the screen.
 */
class SubtleRainbowShaderBrush(
    private val offsetState: State<Float>,
    private val baseColors: List<Color>
) : ShaderBrush() {
    /**
     * Ignores the layout size, so the stripe width stays the same on any screen. Needs at least
     * two colors.
     */
    override fun createShader(size: Size): android.graphics.Shader {
        val offset = offsetState.value
        val colorCount = baseColors.size
        
        // Convert the colors to ARGB ints for the gradient
        val intColors = IntArray(colorCount) { index ->
            baseColors[index].toArgb()
        }

        // A fixed 600 by 400 diagonal span, repeated so that shifting the offset scrolls the gradient.
        val spanWidth = 600f
        val spanHeight = 400f

        // With REPEAT, moving the start by offset shifts the pattern by offset * 600 / 520000
        // periods, so the image repeats every offset step of about 866.7, not 600.
        return android.graphics.LinearGradient(
            offset, 0f, offset + spanWidth, spanHeight,
            intColors, null, android.graphics.Shader.TileMode.REPEAT
        )
    }
}
