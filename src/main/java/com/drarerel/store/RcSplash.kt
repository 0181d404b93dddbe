package com.drarerel.store

import androidx.compose.ui.graphics.Color

/**
 * Splash-screen configuration.
 */
data class RcSplash(
    val logoUrl: String?    = null,
    val bg: Color           = Color.White,
    val tagline: String     = "",
    val durationMs: Int     = 1000,
)
