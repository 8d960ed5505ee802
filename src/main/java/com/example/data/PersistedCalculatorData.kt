/*
 * Bundles settings, history and the memory value into one immutable snapshot with empty defaults.
 */
package com.example.data

import com.example.calculator.HistoryEntry

data class PersistedCalculatorData(
    val settings: CalculatorSettings = CalculatorSettings(),
    val history: List<HistoryEntry> = emptyList(),
    val memoryValue: String = ""
)
