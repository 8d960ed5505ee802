/*
 * Keeps calculator data in a MutableStateFlow in memory only. Each save replaces the whole
 * snapshot with a copy that changes one field.
 */
package com.example.data

import com.example.calculator.HistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryCalculatorPersistence(
    initial: PersistedCalculatorData = PersistedCalculatorData()
) : CalculatorPersistence {
    private val _flow = MutableStateFlow(initial)
    /**
     * The flow is a read-only view: collectors receive the latest snapshot at once, and an
     * assignment equal to the current value emits nothing.
     */
    override val dataFlow: Flow<PersistedCalculatorData> = _flow.asStateFlow()

    override suspend fun updateSettings(transform: (CalculatorSettings) -> CalculatorSettings) {
        _flow.value = _flow.value.copy(settings = transform(_flow.value.settings))
    }

    override suspend fun saveHistory(history: List<HistoryEntry>) {
        _flow.value = _flow.value.copy(history = history)
    }

    override suspend fun saveMemory(memoryValue: String) {
        _flow.value = _flow.value.copy(memoryValue = memoryValue)
    }
}
