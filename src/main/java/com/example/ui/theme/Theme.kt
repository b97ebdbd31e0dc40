/*
 * Wraps app content in MaterialTheme using one fixed dark color scheme built from the palette
 * colors.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light text roles sit on near-black surfaces, while primary and secondary fills take black text.
 */
private val DarkColorScheme = darkColorScheme(
    primary = TextPrimary,
    onPrimary = Color.Black,

    secondary = TextSecondary,
    onSecondary = Color.Black,

    tertiary = RainbowCyan, // Cyan tertiary color
    onTertiary = Color.Black,

    background = BlackBackground,
    onBackground = TextPrimary,

    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextSecondary,

    error = RainbowRed,
    onError = Color.White,

    outline = BorderSubtle,
    outlineVariant = BorderMedium
)

@Composable
fun MyApplicationTheme(
    content: @Composable () -> Unit
) {
    // Always uses the dark color scheme
    val colorScheme = DarkColorScheme

    // Content inside inherits these colors and the shared Typography.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
