package com.example.ui

import android.content.ClipboardManager
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.MainActivity
import com.example.R
import com.example.calculator.CalculatorAction
import com.example.calculator.CalculatorAction.Clear
import com.example.calculator.CalculatorAction.ClearHistory
import com.example.calculator.CalculatorAction.MemoryClear
import com.example.calculator.CalculatorAction.UpdateSettings
import com.example.calculator.CalculatorViewModel
import com.example.data.CalculatorSettings
import com.example.data.DataStoreCalculatorPersistence
import com.example.data.OneHandedMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test per calculator job, driven through the real app. */
@RunWith(RobolectricTestRunner::class)
class CalculatorScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm
        get() = ViewModelProvider(compose.activity, CalculatorViewModel.factory(compose.activity))[CalculatorViewModel::class.java]

    private fun str(id: Int) = compose.activity.getString(id)
    private fun node(tag: String) = compose.onNodeWithTag(tag)
    private fun desc(id: Int) = compose.onNodeWithContentDescription(str(id))
    private fun press(vararg keys: String) = keys.forEach { node("key_$it").performClick() }
    private fun send(vararg actions: CalculatorAction) {
        compose.runOnUiThread { actions.forEach(vm::onAction) }
        // Waits until the DataStore has saved the new state, so no older saved copy reaches the
        // ViewModel afterwards and undoes it.
        compose.waitUntil(5_000) {
            compose.waitForIdle()
            val saved = runBlocking { DataStoreCalculatorPersistence(compose.activity).dataFlow.first() }
            vm.uiState.value.let { it.settings == saved.settings && it.history == saved.history && it.memoryValue == saved.memoryValue }
        }
    }

    private fun settings(t: (CalculatorSettings) -> CalculatorSettings) = send(UpdateSettings(t))

    // The DataStore outlives each test, so settings, history and memory are reset around every one.
    @Before
    @After
    fun reset() = send(UpdateSettings { CalculatorSettings() }, ClearHistory, MemoryClear, Clear)

    @Test
    fun j1_keypadPreviewResultAndError() {
        press("1", "2", "add", "3", "multiply", "4")
        node("preview").assertTextEquals("24")
        press("equals")
        node("display").assertTextEquals("24")
        press("5", "divide", "0", "equals")
        node("preview").assertTextEquals(str(R.string.error_divide_by_zero))
    }

    @Test
    fun j2_scientificKeysAndAngleMode() {
        desc(R.string.cd_scientific_toggle).performClick()
        press("sqrt", "1", "6", "equals")
        node("display").assertTextEquals("4")
        press("sin", "9", "0")
        node("preview").assertTextEquals("1")
        desc(R.string.cd_angle_mode).performClick()
        node("preview").assertTextEquals("0.893996663601")
    }

    @Test
    fun j3_memoryAddClearRecall() {
        desc(R.string.cd_scientific_toggle).performClick()
        press("7", "mplus", "clear")
        node("display").assertTextEquals("0")
        compose.onNodeWithText("M").assertExists()
        press("mr")
        node("display").assertTextEquals("7")
    }

    @Test
    fun j4_historyEntryLoadsAndClears() {
        press("2", "multiply", "3", "equals", "clear")
        desc(R.string.cd_history_toggle).performClick()
        compose.onNode(hasText("2 × 3") and hasText("= 6")).performClick()
        node("display").assertTextEquals("6")
        desc(R.string.cd_history_toggle).performClick()
        desc(R.string.cd_clear_history).performClick()
        compose.onNodeWithText(str(R.string.history_empty_hint)).assertExists()
    }

    @Test
    fun j5_longPressCopiesDisplay() {
        press("9", "multiply", "9", "equals")
        node("display").performTouchInput { longClick() }
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("81", clip.getItemAt(0).text.toString())
        compose.onNodeWithText(str(R.string.copied_to_clipboard)).assertExists()
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithText(str(R.string.copied_to_clipboard)).assertDoesNotExist()
    }

    @Test
    fun j6_flipMovesOneHandedKeypad() {
        desc(R.string.cd_one_handed_flip).assertDoesNotExist()
        settings { it.copy(oneHandedMode = OneHandedMode.LEFT) }
        val left = node("key_7").getBoundsInRoot().left
        desc(R.string.cd_one_handed_flip).performClick()
        assertTrue(node("key_7").getBoundsInRoot().left > left)
    }

    @Test
    fun j7_keyHapticsFollowSettings() {
        val view = (compose.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        settings { it.copy(hapticsEnabled = false, soundEnabled = false) }
        press("1")
        assertEquals(-1, shadowOf(view).lastHapticFeedbackPerformed())
        settings { it.copy(hapticsEnabled = true) }
        press("2")
        assertEquals(HapticFeedbackConstants.TEXT_HANDLE_MOVE, shadowOf(view).lastHapticFeedbackPerformed())
    }

    @Test
    fun j8_otherScreensOpenAndGoBack() {
        listOf(
            R.string.cd_tools to R.string.title_tools,
            R.string.cd_settings to R.string.title_settings,
            R.string.cd_about to R.string.title_about
        ).forEach { (button, title) ->
            desc(button).performClick()
            node("display").assertDoesNotExist()
            compose.onAllNodesWithText(str(title)).onFirst().assertExists()
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            node("display").assertExists()
        }
    }
}
