/*
 * Robolectric test that opens the tools screen from the calculator and fills the tip calculator's
 * bill, percent and people fields. It checks the per-person share, then presses system back and
 * expects the tools title to be gone. The expected text comes from CalculatorEngine.formatNumber,
 * so the assertion follows the engine's number formatting rather than a fixed string.
 */
package com.example.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.example.MainActivity
import com.example.R
import com.example.calculator.CalculatorEngine
import java.math.BigDecimal
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun tipSplitFromTheCalculatorThenBack() {
        val title = compose.activity.getString(R.string.title_tools)
        compose.onNodeWithContentDescription(compose.activity.getString(R.string.cd_tools)).performClick()
        compose.onNodeWithTag("tip_bill").performTextReplacement("100")
        compose.onNodeWithTag("tip_percent").performTextReplacement("15")
        // 100 plus a 15% tip is 115, and 115 split between 2 people is 57.5 each.
        compose.onNodeWithTag("tip_people").performTextReplacement("2")
        // 57.5 reads the same at every precision (2-12), so stored settings don't matter.
        compose.onNodeWithTag("tip_per_person").assertTextEquals(CalculatorEngine().formatNumber(BigDecimal("57.50"), 2))
        compose.onNodeWithText(title).assertExists()
        Espresso.pressBack()
        // Lets the composition settle after the back press before checking that the title is gone.
        compose.waitForIdle()
        compose.onNodeWithText(title).assertDoesNotExist()
    }
}
