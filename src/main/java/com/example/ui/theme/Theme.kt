/*
 * Builds the app's Material 3 theme from the user's theme mode, accent choice and two
 * accessibility flags, and publishes a matching set of calculator key colors alongside it.
 * MiniatureCalculatorTheme first decides whether the dark or light palette applies, then picks one
 * of five color schemes. It builds the key colors under the same branch conditions, so the scheme
 * and the keys stay in step. The accent option supplies the primary, on-primary, container and
 * operator-ink values for whichever side is chosen. Key colors reach the content through
 * LocalCalculatorKeyColors, and the scheme and typography reach it through MaterialTheme, with
 * both wrapping the caller's content.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.AccentColorOption
import com.example.data.AppThemeMode

/**
 * Fallback read by LocalCalculatorKeyColors when no theme provider sits above the reader. It
 * mirrors the plain dark branch below with the amber accent, so it equals what the theme builds
 * for DARK mode with AccentColorOption.AMBER and highContrast off.
 */
private val DefaultKeyColors = CalculatorKeyColors(
    digitKey = darkDigitKey,
    digitLabel = darkPrimaryText,
    utilityKey = darkUtilityKey,
    utilityLabel = darkUtilityText,
    scientificKey = darkScientificKey,
    scientificLabel = darkSecondaryText,
    operatorKey = Color(AccentColorOption.AMBER.darkContainerHex),
    operatorLabel = Color(AccentColorOption.AMBER.darkOperatorInkHex),
    equalsKey = Color(AccentColorOption.AMBER.darkPrimaryHex),
    equalsLabel = Color(AccentColorOption.AMBER.darkOnPrimaryHex),
    displaySurface = darkCharcoalSurface,
    keyBorder = darkDivider,
    keyBorderWidth = 0.5.dp
)

/**
 * Reads of a static local are not tracked one by one, so providing a new keyColors value
 * recomposes everything inside the provider. Composables outside MiniatureCalculatorTheme receive
 * DefaultKeyColors rather than failing.
 */
val LocalCalculatorKeyColors = staticCompositionLocalOf { DefaultKeyColors }

/**
 * Main theme composable for Miniature Calculator.
 * 
 * Customizes Material 3 theme with deep charcoal/white or alabaster/black palettes,
 * and provides the matching calculator key colors.
 */
@Composable
fun MiniatureCalculatorTheme(
    themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    accentColor: AccentColorOption = AccentColorOption.AMBER,
    highContrast: Boolean = false,
    largeText: Boolean = false,
    content: @Composable () -> Unit
) {
    // AMOLED only chooses its own palette on the dark side, and the mapping below also forces dark
    // for it.
    val isAMOLED = themeMode == AppThemeMode.AMOLED
    // Queried on every composition, but only SYSTEM mode uses the result; LIGHT stays light even
    // when the device is dark.
    val systemDark = isSystemInDarkTheme()
    val useDarkTheme = when (themeMode) {
        AppThemeMode.SYSTEM -> systemDark
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK, AppThemeMode.AMOLED -> true
    }

    // Assigned exactly once in the branches below, and Kotlin's definite-assignment check turns a
    // missed branch into a compile error.
    val colorScheme: ColorScheme
    if (useDarkTheme) {
        // The dark side takes the accent's dark variants, and the light branch mirrors this with
        // the light fields.
        val primaryColor = Color(accentColor.darkPrimaryHex)
        val onPrimaryColor = Color(accentColor.darkOnPrimaryHex)
        val containerColor = Color(accentColor.darkContainerHex)
        val operatorInkColor = Color(accentColor.darkOperatorInkHex)

        // High contrast is tested before AMOLED, so AMOLED with highContrast on gets the
        // high-contrast dark scheme and none of the amoled colors. Its on-container and surface
        // text colors are pure white instead of operator ink or the dark text colors.
        colorScheme = if (highContrast) {
            darkColorScheme(
                primary = primaryColor,
                onPrimary = onPrimaryColor,
                primaryContainer = containerColor,
                onPrimaryContainer = Color.White,
                secondaryContainer = highContrastDarkKey,
                onSecondaryContainer = Color.White,
                background = highContrastDarkBg,
                onBackground = Color.White,
                surface = highContrastDarkSurface,
                onSurface = Color.White,
                surfaceVariant = highContrastDarkKey,
                onSurfaceVariant = Color(0xFFEAEAEA),
                error = Color(0xFFFF6B6B),
                outlineVariant = highContrastDarkBorder
            )
        } else if (isAMOLED) {
            // Same accent roles as the plain dark scheme, with only the background, surface, key
            // and divider colors swapped for the amoled set.
            darkColorScheme(
                primary = primaryColor,
                onPrimary = onPrimaryColor,
                primaryContainer = containerColor,
                onPrimaryContainer = operatorInkColor,
                secondaryContainer = amoledUtilityKey,
                onSecondaryContainer = darkUtilityText,
                background = amoledBackground,
                onBackground = darkPrimaryText,
                surface = amoledSurface,
                onSurface = darkPrimaryText,
                surfaceVariant = amoledDigitKey,
                onSurfaceVariant = darkSecondaryText,
                error = darkErrorText,
                outlineVariant = amoledDivider
            )
        } else {
            // Used for plain DARK mode, and for SYSTEM mode while the device is dark.
            darkColorScheme(
                primary = primaryColor,
                onPrimary = onPrimaryColor,
                primaryContainer = containerColor,
                onPrimaryContainer = operatorInkColor,
                secondaryContainer = darkUtilityKey,
                onSecondaryContainer = darkUtilityText,
                background = darkObsidianBackground,
                onBackground = darkPrimaryText,
                surface = darkCharcoalSurface,
                onSurface = darkPrimaryText,
                surfaceVariant = darkDigitKey,
                onSurfaceVariant = darkSecondaryText,
                error = darkErrorText,
                outlineVariant = darkDivider
            )
        }
    } else {
        val primaryColor = Color(accentColor.lightPrimaryHex)
        val onPrimaryColor = Color(accentColor.lightOnPrimaryHex)
        val containerColor = Color(accentColor.lightContainerHex)
        val operatorInkColor = Color(accentColor.lightOperatorInkHex)

        // The light side has no AMOLED case because isAMOLED implies dark, so only the
        // high-contrast flag splits it.
        colorScheme = if (highContrast) {
            lightColorScheme(
                primary = primaryColor,
                onPrimary = onPrimaryColor,
                primaryContainer = containerColor,
                onPrimaryContainer = Color.Black,
                secondaryContainer = highContrastLightSurface,
                onSecondaryContainer = Color.Black,
                background = highContrastLightBg,
                onBackground = Color.Black,
                surface = highContrastLightSurface,
                onSurface = Color.Black,
                surfaceVariant = highContrastLightKey,
                onSurfaceVariant = Color(0xFF111111),
                error = Color(0xFFB00020),
                outlineVariant = highContrastLightBorder
            )
        } else {
            lightColorScheme(
                primary = primaryColor,
                onPrimary = onPrimaryColor,
                primaryContainer = containerColor,
                onPrimaryContainer = operatorInkColor,
                secondaryContainer = lightUtilityKey,
                onSecondaryContainer = lightUtilityText,
                background = lightAlabasterBackground,
                onBackground = lightPrimaryText,
                surface = lightStoneSurface,
                onSurface = lightPrimaryText,
                surfaceVariant = lightDigitKey,
                onSurfaceVariant = lightSecondaryText,
                error = lightErrorText,
                outlineVariant = lightDivider
            )
        }
    }

    // Key colors repeat the scheme's branch order field by field: high contrast first, then
    // AMOLED, then the plain palette. Operator and equals key fills always come from the accent.
    // High contrast therefore changes only the operator label, the neutral keys, the display
    // surface and the border, which becomes 1.5.dp wide instead of 0.5.dp.
    val keyColors = if (useDarkTheme) {
        CalculatorKeyColors(
            digitKey = if (highContrast) highContrastDarkKey else if (isAMOLED) amoledDigitKey else darkDigitKey,
            digitLabel = if (highContrast) Color.White else darkPrimaryText,
            utilityKey = if (highContrast) highContrastDarkKey else if (isAMOLED) amoledUtilityKey else darkUtilityKey,
            utilityLabel = if (highContrast) Color.White else darkUtilityText,
            scientificKey = if (highContrast) highContrastDarkSurface else if (isAMOLED) amoledScientificKey else darkScientificKey,
            scientificLabel = if (highContrast) Color.White else darkSecondaryText,
            operatorKey = Color(accentColor.darkContainerHex),
            operatorLabel = if (highContrast) Color.White else Color(accentColor.darkOperatorInkHex),
            equalsKey = Color(accentColor.darkPrimaryHex),
            equalsLabel = Color(accentColor.darkOnPrimaryHex),
            displaySurface = if (highContrast) highContrastDarkSurface else if (isAMOLED) amoledSurface else darkCharcoalSurface,
            keyBorder = if (highContrast) highContrastDarkBorder else if (isAMOLED) amoledDivider else darkDivider,
            keyBorderWidth = if (highContrast) 1.5.dp else 0.5.dp
        )
    } else {
        // Light counterpart with no AMOLED case. With highContrast on, the utility and scientific
        // keys both use highContrastLightSurface with black labels.
        CalculatorKeyColors(
            digitKey = if (highContrast) highContrastLightKey else lightDigitKey,
            digitLabel = if (highContrast) Color.Black else lightPrimaryText,
            utilityKey = if (highContrast) highContrastLightSurface else lightUtilityKey,
            utilityLabel = if (highContrast) Color.Black else lightUtilityText,
            scientificKey = if (highContrast) highContrastLightSurface else lightScientificKey,
            scientificLabel = if (highContrast) Color.Black else lightSecondaryText,
            operatorKey = Color(accentColor.lightContainerHex),
            operatorLabel = if (highContrast) Color.Black else Color(accentColor.lightOperatorInkHex),
            equalsKey = Color(accentColor.lightPrimaryHex),
            equalsLabel = Color(accentColor.lightOnPrimaryHex),
            displaySurface = if (highContrast) highContrastLightSurface else lightStoneSurface,
            keyBorder = if (highContrast) highContrastLightBorder else lightDivider,
            keyBorderWidth = if (highContrast) 1.5.dp else 0.5.dp
        )
    }

    // Large text scales six text styles by 1.18, so a 20.sp size becomes 23.6.sp. Line height
    // grows by the same factor, which keeps the spacing ratio.
    val finalTypography = if (largeText) {
        scaledTypography(MiniatureTypography, 1.18f)
    } else {
        MiniatureTypography
    }

    // The provider wraps MaterialTheme, so content can read both the key colors and the scheme.
    // Both are rebuilt each time this function recomposes.
    CompositionLocalProvider(LocalCalculatorKeyColors provides keyColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = finalTypography,
            content = content
        )
    }
}

/**
 * Returns a copy of base in which only displayLarge, headlineSmall, titleLarge, bodyMedium,
 * labelMedium and labelSmall are scaled. Every other style passes through unchanged, so text drawn
 * with those styles does not grow. A factor of 1f gives back equal sizes.
 */
private fun scaledTypography(base: Typography, factor: Float): Typography {
    return base.copy(
        displayLarge = base.displayLarge.copy(fontSize = base.displayLarge.fontSize * factor, lineHeight = base.displayLarge.lineHeight * factor),
        headlineSmall = base.headlineSmall.copy(fontSize = base.headlineSmall.fontSize * factor, lineHeight = base.headlineSmall.lineHeight * factor),
        titleLarge = base.titleLarge.copy(fontSize = base.titleLarge.fontSize * factor, lineHeight = base.titleLarge.lineHeight * factor),
        bodyMedium = base.bodyMedium.copy(fontSize = base.bodyMedium.fontSize * factor, lineHeight = base.bodyMedium.lineHeight * factor),
        labelMedium = base.labelMedium.copy(fontSize = base.labelMedium.fontSize * factor, lineHeight = base.labelMedium.lineHeight * factor),
        labelSmall = base.labelSmall.copy(fontSize = base.labelSmall.fontSize * factor, lineHeight = base.labelSmall.lineHeight * factor)
    )
}
