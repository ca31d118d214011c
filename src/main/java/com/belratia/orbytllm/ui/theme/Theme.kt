/*
 * Wraps content in a fixed dark Material 3 theme built from the palette and the app's typography,
 * and makes the system bar icons light so they show against the dark background. The window change
 * runs in a SideEffect after each successful composition and is skipped in editor previews.
 */
package com.belratia.orbytllm.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Several roles reuse one palette colour: both outlines use OrbBorder, and secondaryContainer
 * shares the primary container green.
 */
private val OrbytDark: ColorScheme = darkColorScheme(
    primary = OrbGreen,
    onPrimary = Color(0xFF052015),
    primaryContainer = OrbGreenContainer,
    onPrimaryContainer = OrbOnGreenContainer,

    secondary = OrbBlue,
    onSecondary = Color(0xFF04141F),
    secondaryContainer = OrbGreenContainer,
    onSecondaryContainer = OrbGreen,

    tertiary = OrbAmber,
    onTertiary = Color(0xFF221A05),

    background = OrbBg,
    onBackground = OrbText,

    surface = OrbSurface,
    onSurface = OrbText,
    surfaceVariant = OrbSurfaceHi,
    onSurfaceVariant = OrbTextMuted,

    surfaceContainerLowest = OrbBg,
    surfaceContainerLow = OrbSurface,
    surfaceContainer = OrbBgElev,
    surfaceContainerHigh = OrbSurfaceHi,
    surfaceContainerHighest = OrbSurfaceHi,

    outline = OrbBorder,
    outlineVariant = OrbBorder,

    error = OrbRed,
    onError = Color(0xFF200708),

    scrim = Color(0xCC05070B),
)

@Composable
fun OrbytLLMTheme(
    content: @Composable () -> Unit,
) {
    // Always dark.
    // Status bar icons light off, navigation bar icons light off.
    val view = LocalView.current
    // Previews have no Activity window, so the cast below would fail there.
    if (!view.isInEditMode) {
        SideEffect {
            // Assumes the view's context is an Activity; any other context throws
            // ClassCastException.
            val window = (view.context as Activity).window
            val insetsController = WindowCompat.getInsetsController(window, view)
            // False means the icons are drawn light, readable on the dark bars.
            insetsController.isAppearanceLightStatusBars = false
            insetsController.isAppearanceLightNavigationBars = false
        }
    }

    MaterialTheme(
        colorScheme = OrbytDark,
        typography = OrbytTypography,
        content = content,
    )
}
