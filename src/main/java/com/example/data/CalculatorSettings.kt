/*
 * Holds the user-adjustable calculator preferences as one immutable value, with a default for
 * every field.
 */
package com.example.data

import com.example.calculator.AngleMode
import com.example.calculator.CalculatorEngine

/**
 * Edits go through copy, as in updateSettings transforms, so each change produces a new instance.
 */
data class CalculatorSettings(
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val accentColor: AccentColorOption = AccentColorOption.AMBER,
    val hapticsEnabled: Boolean = true,
    val soundEnabled: Boolean = false,
    val decimalPrecision: Int = CalculatorEngine.DEFAULT_PRECISION,
    val thousandsSeparatorEnabled: Boolean = false,
    val oneHandedMode: OneHandedMode = OneHandedMode.OFF,
    val highContrastEnabled: Boolean = false,
    val largeTextEnabled: Boolean = false,
    val angleMode: AngleMode = AngleMode.DEG
)
