/*
 * Describes one keypad button and the CalculatorAction it triggers; description and icon default
 * to null, enabled to true.
 */
package com.example.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.calculator.CalculatorAction

internal data class KeypadButtonSpec(
    val label: String,
    val kind: KeyKind,
    val testTag: String,
    val contentDescription: String? = null,
    val icon: ImageVector? = null,
    val enabled: Boolean = true,
    val action: CalculatorAction,
)
