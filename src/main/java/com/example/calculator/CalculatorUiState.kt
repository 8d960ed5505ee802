/*
 * Immutable snapshot of the calculator screen's state, whose defaults describe an empty calculator
 * showing 0.
 */
package com.example.calculator

import com.example.data.CalculatorSettings

data class CalculatorUiState(
    val rawExpression: String = "",
    val display: String = "0",
    val preview: String = "",
    val error: CalculatorError? = null,
    val history: List<HistoryEntry> = emptyList(),
    val isHistoryExpanded: Boolean = false,
    val isScientificExpanded: Boolean = false,
    val memoryValue: String = "",
    val settings: CalculatorSettings = CalculatorSettings(),
    val justEvaluated: Boolean = false
) {
    /**
     * Memory counts as set only when memoryValue is non-empty, so an empty string means nothing is
     * stored.
     */
    val hasMemory: Boolean get() = memoryValue.isNotEmpty()
}
