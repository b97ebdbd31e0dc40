package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Premium Brutal Minimalism Background Palette
val BlackBackground = Color(0xFF000000)
val SurfaceNearBlack = Color(0xFF050505)
val SurfaceDark = Color(0xFF080808)
val SurfaceElevated = Color(0xFF0D0D0D)
/**
 * Translucent, so what is drawn beneath shows through; SurfaceCardOpaque is the solid equivalent.
 */
val SurfaceCard = Color(0xD90A0A0A) // 85% opacity dark glass
val SurfaceCardOpaque = Color(0xFF0A0A0A) // pure dark solid card
val SurfaceHighlight = Color(0xFF141414)
/**
 * Aliases share the value they point to, so changing the source changes every alias.
 */
val DarkGreyCard = SurfaceCardOpaque
val BorderSubtle = Color(0x14FFFFFF) // 8% white glow
val BorderMedium = Color(0x26FFFFFF) // 15% white
val BorderGlowWhite = Color(0x4DFFFFFF) // 30% white glow
val BorderGray = BorderSubtle

// Text Colors
val TextPrimary = Color(0xFFFFFFFF) // pure white
val TextSecondary = Color(0xFFB8B8B8) // silver gray
val TextMuted = Color(0xFF707070) // muted gray
val AccentGray = TextSecondary // Compatibility alias

// Signature Rainbow Colors for gradients and glows
val RainbowRed = Color(0xFFFF3B30)
val RainbowOrange = Color(0xFFFF9500)
val RainbowYellow = Color(0xFFFFCC00)
val RainbowGreen = Color(0xFF34C759)
val RainbowCyan = Color(0xFF00E5FF)
val RainbowBlue = Color(0xFF0A84FF)
val RainbowIndigo = Color(0xFF5E5CE6)
val RainbowPurple = Color(0xFFBF5AF2)
val RainbowPink = Color(0xFFFF375F)

/**
 * Ten entries with the first repeated last. AnimatedRainbowShaderBrush wraps modulo size - 1,
 * which is 9, so it reads only the first nine.
 */
val SignatureRainbowList = listOf(
    RainbowRed,
    RainbowOrange,
    RainbowYellow,
    RainbowGreen,
    RainbowCyan,
    RainbowBlue,
    RainbowIndigo,
    RainbowPurple,
    RainbowPink,
    RainbowRed // Loop back to red for seamless repeating backgrounds
)

// Compatibility Aliases
val NeonGreen = RainbowGreen
/**
 * These share their rainbow values; editing a Rainbow constant recolors them too.
 */
val NeonRed = RainbowRed
val OlaYellow = RainbowYellow
val OlaYellowDark = RainbowOrange

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
