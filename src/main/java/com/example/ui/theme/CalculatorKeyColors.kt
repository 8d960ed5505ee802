/*
 * Holds a fill and label color for digit, utility, scientific, operator and equals keys, plus
 * display surface color and key border color and width.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class CalculatorKeyColors(
    val digitKey: Color,
    val digitLabel: Color,
    val utilityKey: Color,
    val utilityLabel: Color,
    val scientificKey: Color,
    val scientificLabel: Color,
    val operatorKey: Color,
    val operatorLabel: Color,
    val equalsKey: Color,
    val equalsLabel: Color,
    val displaySurface: Color,
    val keyBorder: Color,
    val keyBorderWidth: Dp,
)
