package com.example.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * One container and content pair per KeyKind, plus display colours. keyBorderWidth is in Dp, so it
 * scales with screen density.
 */
data class CalculatorKeyColors(
    val digitContainer: Color,
    val digitContent: Color,
    val utilityContainer: Color,
    val utilityContent: Color,
    val scientificContainer: Color,
    val scientificContent: Color,
    val operatorContainer: Color,
    val operatorContent: Color,
    val equalsContainer: Color,
    val equalsContent: Color,
    val displaySurface: Color,
    val divider: Color,
    val keyBorderWidth: Dp,
)
