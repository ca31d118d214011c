package com.belratia.orbytllm.ui.theme

import androidx.compose.ui.graphics.Color

/*
 * App colour palette. Each value is 0xAARRGGBB; the FF alpha byte makes every palette colour
 * fully opaque.
 */
val OrbBg = Color(0xFF0B0E14)
val OrbBgElev = Color(0xFF11161F)
val OrbSurface = Color(0xFF151B25)
val OrbSurfaceHi = Color(0xFF1C2430)
val OrbBorder = Color(0xFF273042)
val OrbBorderHi = Color(0xFF3A4860)
val OrbText = Color(0xFFE8EBF3)
val OrbTextMuted = Color(0xFF9AA5B8)
val OrbTextDim = Color(0xFF697488)
val OrbGreen = Color(0xFF42D392)
val OrbBlue = Color(0xFF7CC4FF)
val OrbAmber = Color(0xFFFFC857)
val OrbViolet = Color(0xFFB388FF)
val OrbRed = Color(0xFFFF6B6B)
val OrbGreenContainer = Color(0xFF123528)   // dark green container
val OrbOnGreenContainer = Color(0xFF7BF3C0) // text on OrbGreenContainer
