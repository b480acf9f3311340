/*
 * Builds the app's Material 3 theme from a ThemeChoice. It picks dark or light, supplies the
 * matching color scheme, and gives every text style the Manrope family through the style helper.
 * Color roles not set here keep their Material defaults. Content composed inside TradingTheme
 * reads these values through MaterialTheme.
 */
package com.ixtevo.fx

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * One variable font resource is registered at four weights, each with its weight axis set to
 * match. A request for 400, 500, 600 or 700 then maps to that axis value rather than to a single
 * default instance.
 */
@OptIn(ExperimentalTextApi::class)
private val Manrope = FontFamily(
    listOf(400, 500, 600, 700).map {
        Font(
            resId = R.font.manrope,
            weight = FontWeight(it),
            variationSettings = FontVariation.Settings(FontVariation.weight(it))
        )
    }
)

@Composable
fun TradingTheme(choice: ThemeChoice, content: @Composable () -> Unit) {
    // DARK forces dark mode, and SYSTEM follows the device setting, recomposing when it changes.
    // Every other choice is light.
    val dark = when (choice) {
        ThemeChoice.DARK -> true
        ThemeChoice.SYSTEM -> isSystemInDarkTheme()
        else -> false
    }
    // Both schemes reuse the primary values for the secondary roles, so secondary components look
    // the same as primary ones.
    val colors = if (dark) darkColorScheme(
        primary = Color(0xFF64DCC0),
        onPrimary = Color(0xFF063B30),
        primaryContainer = Color(0xFF153B35),
        onPrimaryContainer = Color(0xFFA1EEDB),
        secondary = Color(0xFF64DCC0),
        secondaryContainer = Color(0xFF153B35),
        onSecondaryContainer = Color(0xFFA1EEDB),
        background = Color(0xFF09131E),
        onBackground = Color(0xFFE8EFF6),
        surface = Color(0xFF111F2D),
        onSurface = Color(0xFFE8EFF6),
        surfaceVariant = Color(0xFF1C2D3E),
        onSurfaceVariant = Color(0xFF9DAFBE),
        error = Color(0xFFFF96A4),
        errorContainer = Color(0xFF42232E),
        onErrorContainer = Color(0xFFFFB7C1),
        outlineVariant = Color(0xFF2A3C4B)
    ) else lightColorScheme(
        primary = Color(0xFF087864),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD9F4EA),
        onPrimaryContainer = Color(0xFF075441),
        secondary = Color(0xFF087864),
        secondaryContainer = Color(0xFFD9F4EA),
        onSecondaryContainer = Color(0xFF075441),
        background = Color(0xFFF2F5F8),
        onBackground = Color(0xFF14283A),
        surface = Color.White,
        onSurface = Color(0xFF14283A),
        surfaceVariant = Color(0xFFE8EEF3),
        onSurfaceVariant = Color(0xFF52687A),
        error = Color(0xFFB7364C),
        errorContainer = Color(0xFFFCE5E9),
        onErrorContainer = Color(0xFF8D2637),
        outlineVariant = Color(0xFFD9E2EA)
    )
    // Display, headline, title and label styles set explicit weights and line heights. Body styles
    // take the normal weight and the size + 7 line height from style.
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(
            displayLarge = style(48, FontWeight.Bold, 54),
            displayMedium = style(40, FontWeight.Bold, 46),
            displaySmall = style(34, FontWeight.Bold, 40),
            headlineLarge = style(30, FontWeight.Bold, 37),
            headlineMedium = style(26, FontWeight.Bold, 33),
            headlineSmall = style(23, FontWeight.SemiBold, 30),
            titleLarge = style(20, FontWeight.SemiBold, 28),
            titleMedium = style(16, FontWeight.SemiBold, 23),
            titleSmall = style(14, FontWeight.SemiBold, 21),
            bodyLarge = style(16),
            bodyMedium = style(14),
            bodySmall = style(12),
            labelLarge = style(13, FontWeight.SemiBold, 19),
            labelMedium = style(12, FontWeight.Medium, 17),
            labelSmall = style(10, FontWeight.Medium, 15)
        ),
        content = content
    )
}

/**
 * Line height defaults to size + 7, so 14sp text gets 21sp lines. Tabular figures (tnum) give
 * every digit the same width, so a changing price does not shift the layout around it.
 */
private fun style(size: Int, weight: FontWeight = FontWeight.Normal, line: Int = size + 7) = TextStyle(
    fontFamily = Manrope,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = line.sp,
    letterSpacing = 0.sp,
    fontFeatureSettings = "tnum"
)
