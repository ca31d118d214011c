package com.belratia.orbytllm.ui.theme

import androidx.compose.material3.Typography

/** The app's type scale: Material's defaults. */
val OrbytTypography = Typography()
