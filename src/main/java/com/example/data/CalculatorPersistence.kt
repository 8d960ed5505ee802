/*
 * Contract for storing calculator settings, history and memory, with the stored data exposed as a
 * flow.
 */
package com.example.data

import com.example.calculator.HistoryEntry
import kotlinx.coroutines.flow.Flow

interface CalculatorPersistence {
    val dataFlow: Flow<PersistedCalculatorData>

    suspend fun updateSettings(transform: (CalculatorSettings) -> CalculatorSettings)
    suspend fun saveHistory(history: List<HistoryEntry>)
    suspend fun saveMemory(memoryValue: String)
}
