package com.example.widget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.MainActivity
import com.example.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

/** Drives the widget as a launcher hosts it: the provider's own layout, clicked through its PendingIntents. */
@RunWith(RobolectricTestRunner::class)
class CalculatorWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var widget: View

    @Before
    fun placeWidget() {
        val manager: ShadowAppWidgetManager = shadowOf(AppWidgetManager.getInstance(context))
        val id = manager.createWidget(CalculatorWidgetProvider::class.java, R.layout.widget_calculator)
        widget = manager.getViewFor(id)
    }

    private fun press(vararg ids: Int) = ids.forEach {
        widget.requireViewById<View>(it).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = widget.requireViewById<TextView>(id).text.toString()

    @Test
    fun keysBuildAnExpressionWithPreviewAndEvaluate() {
        assertEquals("0", text(R.id.widget_display))
        press(R.id.w_btn_1, R.id.w_btn_2, R.id.w_btn_add, R.id.w_btn_3)
        assertEquals("12 + 3", text(R.id.widget_display))
        assertEquals("= 15", text(R.id.widget_preview))
        press(R.id.w_btn_equals)
        assertEquals("15", text(R.id.widget_display))
        assertEquals("", text(R.id.widget_preview))
    }

    @Test
    fun divideByZeroShowsTheErrorAndTheNextDigitStartsAfresh() {
        press(R.id.w_btn_5, R.id.w_btn_div, R.id.w_btn_0, R.id.w_btn_equals)
        assertEquals(context.getString(R.string.error_divide_by_zero), text(R.id.widget_preview))
        press(R.id.w_btn_7)
        assertEquals("7", text(R.id.widget_display))
        assertEquals("", text(R.id.widget_preview))
    }

    @Test
    fun openAppButtonStartsMainActivity() {
        press(R.id.widget_open_app)
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
    }

    @Test
    fun keyRules() {
        // A trailing operator is replaced, and a lone zero is replaced by the next digit.
        press(R.id.w_btn_5, R.id.w_btn_add, R.id.w_btn_mul, R.id.w_btn_0, R.id.w_btn_7)
        assertEquals("5 × 7", text(R.id.widget_display))
        // A point after an operator gets a leading zero; a second point in one number is ignored.
        press(R.id.w_btn_sub, R.id.w_btn_decimal, R.id.w_btn_5, R.id.w_btn_decimal)
        assertEquals("5 × 7 − 0.5", text(R.id.widget_display))
        // Percent needs a digit before it; a digit after it multiplies.
        press(R.id.w_btn_clear, R.id.w_btn_percent, R.id.w_btn_5, R.id.w_btn_0, R.id.w_btn_percent, R.id.w_btn_2)
        assertEquals("50% × 2", text(R.id.widget_display))
        assertEquals("= 1", text(R.id.widget_preview))
        // ± wraps the trailing number and unwraps it again; C starts over.
        press(R.id.w_btn_add, R.id.w_btn_4, R.id.w_btn_sign)
        assertEquals("50% × 2 + (-4)", text(R.id.widget_display))
        press(R.id.w_btn_sign, R.id.w_btn_backspace, R.id.w_btn_clear)
        assertEquals("0", text(R.id.widget_display))
    }
}
