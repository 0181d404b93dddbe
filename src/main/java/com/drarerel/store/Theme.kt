/*
 * Holds the app's colour palette and Cairo font family, and provides the theme composable that
 * applies them through Material 3 with a forced right-to-left layout. Four colours live in
 * top-level Compose state seeded from the def constants, and DrarerelTheme reads them each time it
 * composes, so reassigning any of them recolours everything beneath it. The remaining colours are
 * plain constants.
 */
package com.drarerel.store

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection

/**
 * These are the starting values for the mutable colours below, and they keep their values when
 * those colours are reassigned.
 */
val defViolet = Color(0xFF1565D8)
val defAmber = Color(0xFFFFB300)
val defBg = Color(0xFFF7F7FA)
val defInk = Color(0xFF16161D)

/**
 * This is top-level snapshot state shared by the whole process, so any composable that reads it,
 * including DrarerelTheme, recomposes after an assignment.
 */
var violet by mutableStateOf(defViolet)
var amber by mutableStateOf(defAmber)
var bg by mutableStateOf(defBg)
var ink by mutableStateOf(defInk)

/**
 * Unlike the four state colours, these are fixed, and danger also becomes the scheme's error
 * colour.
 */
val muted = Color(0xFF6B6B7A)
val danger = Color(0xFFD32F2F)
val success = Color(0xFF1B8A4B)

/**
 * Bottom bar: selected icon/text colour and the selection indicator behind it.
 */
val orangeDeep = Color(0xFFE65100)
val orangeSoft = Color(0xFFFFE0B2)

/**
 * Each entry loads the same variable font file and sets its weight axis to the matching numeric
 * weight, for example SemiBold to 600, so each declared weight renders at its true thickness.
 */
@OptIn(ExperimentalTextApi::class)
val Cairo = FontFamily(
    Font(R.font.cairo, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.cairo, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.cairo, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.cairo, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.cairo, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)

@Composable
fun DrarerelTheme(content: @Composable () -> Unit) {
    // Rebuilt on each composition from the current violet, amber, bg and ink, so reassigning them
    // recolours the theme.
    val scheme = lightColorScheme(
        primary = violet, onPrimary = Color.White,
        secondary = amber, onSecondary = ink,
        background = bg, onBackground = ink,
        surface = Color.White, onSurface = ink,
        surfaceVariant = Color(0xFFE3EEFC),
        error = danger,
    )
    // Only the font family of each default Material style is replaced, so the default sizes, line
    // heights and weights stay as they are.
    val base = Typography()
    val cairoTypo = Typography(
        displayLarge = base.displayLarge.copy(fontFamily = Cairo),
        displayMedium = base.displayMedium.copy(fontFamily = Cairo),
        displaySmall = base.displaySmall.copy(fontFamily = Cairo),
        headlineLarge = base.headlineLarge.copy(fontFamily = Cairo),
        headlineMedium = base.headlineMedium.copy(fontFamily = Cairo),
        headlineSmall = base.headlineSmall.copy(fontFamily = Cairo),
        titleLarge = base.titleLarge.copy(fontFamily = Cairo),
        titleMedium = base.titleMedium.copy(fontFamily = Cairo),
        titleSmall = base.titleSmall.copy(fontFamily = Cairo),
        bodyLarge = base.bodyLarge.copy(fontFamily = Cairo),
        bodyMedium = base.bodyMedium.copy(fontFamily = Cairo),
        bodySmall = base.bodySmall.copy(fontFamily = Cairo),
        labelLarge = base.labelLarge.copy(fontFamily = Cairo),
        labelMedium = base.labelMedium.copy(fontFamily = Cairo),
        labelSmall = base.labelSmall.copy(fontFamily = Cairo),
    )
    // Right-to-left layout is forced for all themed content, whatever the device locale, so start
    // and end positions and row order are mirrored.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme(colorScheme = scheme, typography = cairoTypo, content = content)
    }
}
