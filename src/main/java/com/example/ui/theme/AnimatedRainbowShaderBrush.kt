package com.example.ui.theme

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb

/**
 * A rainbow shader brush that shifts the gradient stops according to an animated phase,
 * blending each stop between neighbouring base colors.
 */
class AnimatedRainbowShaderBrush(
    private val phaseState: State<Float>,
    private val baseColors: List<Color>
) : ShaderBrush() {
    /**
     * Needs at least two colors: with one, the modulo by colorCount - 1 divides by zero.
     */
    override fun createShader(size: Size): android.graphics.Shader {
        val phase = phaseState.value
        val colorCount = baseColors.size
        // A zero-size layout still gets a gradient line of nonzero length.
        val width = size.width.coerceAtLeast(1f)
        val height = size.height.coerceAtLeast(1f)

        // With ten colors and phase 0.5: 9 * 0.5 = 4.5, so index1 is 4 and fraction is 0.5.
        val index1 = ((colorCount - 1) * phase).toInt()
        val fraction = (colorCount - 1) * phase - index1

        // Construct a frozen gradient based on the current phase
        val currentFrameColors = IntArray(colorCount) { i ->
            val steppedIndex1 = (i + index1) % (colorCount - 1)
            // Indices wrap modulo colorCount - 1, so the last base color is never read; this suits
            // a list ending with a repeat of its first entry.
            val steppedIndex2 = (steppedIndex1 + 1) % (colorCount - 1)
            val colorA = baseColors[steppedIndex1]
            val colorB = baseColors[steppedIndex2]
            lerp(colorA, colorB, fraction).toArgb()
        }

        return android.graphics.LinearGradient(
            0f, 0f, width, height,
            currentFrameColors, null, android.graphics.Shader.TileMode.MIRROR
        )
    }
}
