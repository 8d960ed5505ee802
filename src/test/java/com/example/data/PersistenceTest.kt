package com.example.data

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.example.calculator.AngleMode
import com.example.calculator.CalculatorAction
import com.example.calculator.CalculatorViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun clearStore() = runBlocking<Unit> { context.calculatorDataStore.edit { it.clear() } }

    /** A ViewModel as the app makes it on a start, once its stored data has arrived. */
    private fun startViewModel(ready: (CalculatorViewModel) -> Boolean): CalculatorViewModel {
        val viewModel = CalculatorViewModel.factory(context).create(CalculatorViewModel::class.java)
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ready(viewModel)) return viewModel
            Thread.sleep(10)
        }
        throw AssertionError("stored data never arrived: ${viewModel.uiState.value}")
    }

    @Test
    fun settingsHistoryAndMemoryComeBackOnTheNextStart() {
        val first = startViewModel { true }
        listOf(
            CalculatorAction.UpdateSettings { it.copy(themeMode = AppThemeMode.DARK, decimalPrecision = 4) },
            CalculatorAction.Digit('2'), CalculatorAction.Operator('+'), CalculatorAction.Digit('3'),
            CalculatorAction.Equals, CalculatorAction.MemoryAdd,
        ).forEach(first::onAction)

        val next = startViewModel { it.uiState.value.memoryValue == "5" && it.uiState.value.history.isNotEmpty() }.uiState.value
        assertEquals(AppThemeMode.DARK, next.settings.themeMode)
        assertEquals(4, next.settings.decimalPrecision)
        assertEquals("2 + 3", next.history.first().expression)
        assertEquals("5", next.history.first().result)
    }

    @Test
    fun unreadableStoredValuesFallBack() = runBlocking<Unit> {
        val persistence = DataStoreCalculatorPersistence(context)
        context.calculatorDataStore.edit {
            it[stringPreferencesKey("theme_mode")] = "NEON"
            it[stringPreferencesKey("accent_color")] = "PLAID"
            it[stringPreferencesKey("one_handed_mode")] = "UP"
            it[stringPreferencesKey("angle_mode")] = "GRAD"
            it[intPreferencesKey("decimal_precision")] = 20
            it[stringPreferencesKey("history_json")] = "not json"
        }
        val data = persistence.dataFlow.first()
        assertEquals(CalculatorSettings(), data.settings)
        assertTrue(data.history.isEmpty())

        // Precision is clamped from below too, and one entry without an id discards the whole list.
        context.calculatorDataStore.edit {
            it[intPreferencesKey("decimal_precision")] = 0
            it[stringPreferencesKey("history_json")] =
                """[{"id":1,"expression":"1 + 1","result":"2"},{"expression":"2 + 2","result":"4"}]"""
        }
        val clamped = persistence.dataFlow.first()
        assertEquals(2, clamped.settings.decimalPrecision)
        assertTrue(clamped.history.isEmpty())

        // An update reads the fallbacks and writes every key back readable.
        persistence.updateSettings { it.copy(angleMode = AngleMode.RAD) }
        assertEquals(CalculatorSettings(decimalPrecision = 2, angleMode = AngleMode.RAD), persistence.dataFlow.first().settings)
    }
}
