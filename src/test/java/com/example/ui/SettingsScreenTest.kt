/*
 * Robolectric UI tests that drive MainActivity's settings and about screens through Compose. Each
 * result is checked in up to three places: the on-screen nodes, the activity's CalculatorViewModel
 * state and the DataStore-backed store. Every test starts from default settings set by start() and
 * leaves defaults behind in reset(), because the store persists between tests. Nodes are found by
 * string-resource text or content description, so the lookups follow the app's own strings. Each
 * write made through the UI is confirmed with awaitStored before the next step.
 */
package com.example.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.R
import com.example.calculator.CalculatorAction
import com.example.calculator.CalculatorViewModel
import com.example.data.AccentColorOption
import com.example.data.AppThemeMode
import com.example.data.CalculatorSettings
import com.example.data.DataStoreCalculatorPersistence
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a field: each access asks the activity's ViewModelProvider, which hands back
     * the same instance for that activity, so the test reads the view model the screen uses.
     */
    private val vm get() = ViewModelProvider(compose.activity, CalculatorViewModel.factory(compose.activity))[CalculatorViewModel::class.java]
    private val store get() = DataStoreCalculatorPersistence(compose.activity)
    // Waits until the store holds it: the app re-reads every stored write, so a test that moves on
    // sooner can see an earlier write arrive late and briefly undo the newer change.
    private fun awaitStored(s: CalculatorSettings = vm.uiState.value.settings) =
        compose.waitUntil(5_000) { runBlocking { store.dataFlow.first().settings } == s }
    private fun desc(id: Int) = compose.onNodeWithContentDescription(compose.activity.getString(id))
    private fun text(id: Int) = compose.onNodeWithText(compose.activity.getString(id))
    /**
     * Sends back through the activity's OnBackPressedDispatcher on the UI thread, as a system back
     * does, unlike cd_back, which clicks the in-app button.
     */
    private fun systemBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /**
     * Writes straight to the store, bypassing the UI, then waits up to 5 seconds for the view
     * model to pick the value up; waitUntil fails the test on timeout.
     */
    private fun put(s: CalculatorSettings) {
        runBlocking { store.updateSettings { s } }
        compose.waitUntil(5_000) { vm.uiState.value.settings == s }
    }

    // The DataStore outlives a test. Showing a marker, then the defaults, proves the app has read
    // every pending write, so none can land during the test.
    @Before
    fun start() {
        // The marker must differ from the defaults, otherwise waiting for the defaults could pass
        // before any pending write had been read.
        put(CalculatorSettings(decimalPrecision = 5))
        put(CalculatorSettings())
    }

    @After
    fun reset() = runBlocking { store.updateSettings { CalculatorSettings() } }

    @Test
    fun themeAndAccentReachTheAppAtOnceAndAreStored() {
        desc(R.string.cd_settings).performClick()
        compose.onNodeWithTag("theme_LIGHT").performClick().assertIsSelected()
        // Checked before awaitStored: the view model holds the new theme as soon as the click is
        // handled, without waiting for the store.
        assertEquals(AppThemeMode.LIGHT, vm.uiState.value.settings.themeMode)
        awaitStored()
        compose.onNodeWithTag("accent_COBALT").performScrollTo().performClick().assertIsSelected()
        val expected = CalculatorSettings(themeMode = AppThemeMode.LIGHT, accentColor = AccentColorOption.COBALT)
        assertEquals(expected, vm.uiState.value.settings)
        awaitStored(expected)
    }

    @Test
    fun separatorAndPrecisionAreStoredAndFormatTheDisplay() {
        desc(R.string.cd_settings).performClick()
        compose.onNodeWithTag("setting_thousands").performScrollTo().performClick().assertIsOn()
        awaitStored()
        compose.onNodeWithTag("setting_precision").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        compose.onNodeWithTag("precision_value").assertTextEquals("2")
        awaitStored(CalculatorSettings(thousandsSeparatorEnabled = true, decimalPrecision = 2))
        desc(R.string.cd_back).performClick()
        "1234567".forEach { vm.onAction(CalculatorAction.Digit(it)) }
        // With separators on, 1234567 is grouped in threes as 1,234,567.
        compose.onNodeWithTag("display").assertTextEquals("1,234,567")
        listOf(CalculatorAction.Clear, CalculatorAction.Digit('1'), CalculatorAction.Operator('÷'),
            CalculatorAction.Digit('3'), CalculatorAction.Equals).forEach(vm::onAction)
        // 1 ÷ 3 = 0.333…, shown with two decimals as 0.33.
        compose.onNodeWithTag("display").assertTextEquals("0.33")
    }

    @Test
    fun aboutReturnsToTheScreenThatOpenedIt() {
        desc(R.string.cd_settings).performClick()
        desc(R.string.cd_about).performClick()
        text(R.string.title_about).assertIsDisplayed()
        systemBack()
        text(R.string.title_settings).assertIsDisplayed()
        // The second back leaves Settings for the calculator, where the about button is pressed
        // again.
        systemBack()
        desc(R.string.cd_about).performClick()
        text(R.string.title_about).assertIsDisplayed()
        // The in-app back button from About now leads to the calculator display, because that
        // screen opened it.
        desc(R.string.cd_back).performClick()
        compose.onNodeWithTag("display").assertIsDisplayed()
        text(R.string.title_about).assertDoesNotExist()
    }
}
