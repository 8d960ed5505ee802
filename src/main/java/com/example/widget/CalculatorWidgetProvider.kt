/*
 * Runs a home-screen calculator whose input state is kept in one private SharedPreferences file
 * rather than in the widget. Each button press arrives as a broadcast with a prefixed action.
 * onReceive applies that key to the stored expression, error and just-evaluated flag, then saves
 * all three. It then redraws every instance of this widget through updateWidget. updateWidget
 * reads the saved state back, builds the display and preview text, and attaches a click intent to
 * every button, so each redraw re-arms the buttons.
 */
package com.example.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.example.MainActivity
import com.example.R
import com.example.calculator.CalculatorEngine
import com.example.calculator.EvaluationResult

/**
 * Home-screen calculator widget.
 * Key actions update the expression state in SharedPreferences and re-render every widget instance.
 */
class CalculatorWidgetProvider : AppWidgetProvider() {

    /**
     * Called for system update broadcasts (routed here by super.onReceive) and renders each
     * requested instance from the shared stored state.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Lets the base class dispatch standard widget broadcasts such as updates first. The
        // prefix check below then drops every action this class did not create.
        super.onReceive(context, intent)

        val action = intent.action ?: return
        if (!action.startsWith(ACTION_PREFIX)) return

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val engine = CalculatorEngine()

        // All three values are reloaded on every press, because the provider object keeps no state
        // between broadcasts.
        var expression = prefs.getString(KEY_EXPRESSION, "") ?: ""
        var error = prefs.getString(KEY_ERROR, null)
        var justEvaluated = prefs.getBoolean(KEY_JUST_EVALUATED, false)

        when (action) {
            ACTION_DIGIT -> {
                // The character extra defaults to '0' here and to '+' for operators when it is
                // absent.
                val digit = intent.getCharExtra(EXTRA_CHAR, '0')
                // After a result or an error, typing starts a fresh expression
                val current = if (!justEvaluated && error == null) expression else ""
                justEvaluated = false
                error = null
                val token = engine.currentTrailingNumberText(current)
                expression = when {
                    // An implicit multiplication is inserted after a percent or closing bracket,
                    // so "(2+3)" followed by 4 becomes "(2+3)×4".
                    current.endsWith("%") || current.endsWith(")") ->
                        current + "×" + digit
                    // A lone trailing zero is replaced instead of extended, so "5+0" followed by 7
                    // becomes "5+7", not "5+07".
                    token == "0" -> current.dropLast(1) + digit
                    else -> current + digit
                }
            }
            ACTION_OPERATOR -> {
                val op = intent.getCharExtra(EXTRA_CHAR, '+')
                // Unlike digits, an operator keeps a just-evaluated result, so "12" then +
                // continues as "12+".
                justEvaluated = false
                if (error != null) {
                    error = null
                    expression = ""
                } else {
                    expression = when {
                        // On an empty expression only the subtraction operator starts a leading
                        // minus, and any other operator is ignored. A lone "-" is left unchanged
                        // by every operator.
                        expression.isEmpty() -> if (op == CalculatorEngine.OP_SUB) "-" else ""
                        expression == "-" -> expression
                        // A trailing operator is swapped rather than stacked, so "5+" followed by
                        // × becomes "5×".
                        CalculatorEngine.isOperatorChar(expression.last()) ->
                            expression.dropLast(1) + op
                        else -> expression + op
                    }
                }
            }
            ACTION_DECIMAL -> {
                val current = if (!justEvaluated && error == null) expression else ""
                justEvaluated = false
                error = null
                val trailing = engine.currentTrailingNumberText(current)
                val last = current.lastOrNull()
                expression = when {
                    // For example, "" becomes "0.", "5+" becomes "5+0.", "(2)" becomes "(2)×0.",
                    // and "3.1" stays "3.1" because its number already has a point.
                    current.isEmpty() || last == '-' -> current + "0."
                    last != null && CalculatorEngine.isOperatorChar(last) -> current + "0."
                    last == '%' || last == ')' -> current + "×0."
                    trailing.contains('.') -> current
                    else -> current + '.'
                }
            }
            ACTION_BACKSPACE -> {
                justEvaluated = false
                // While an error is shown, backspace clears everything instead of editing the
                // expression that failed.
                if (error != null) {
                    error = null
                    expression = ""
                } else {
                    expression = engine.backspace(expression)
                }
            }
            ACTION_CLEAR -> {
                expression = ""
                error = null
                justEvaluated = false
            }
            ACTION_PERCENT -> {
                justEvaluated = false
                // Percent is appended only after a digit or ')', and it can apply to a result just
                // shown because the expression is not reset.
                if (error == null && expression.isNotEmpty() &&
                    (expression.last().isDigit() || expression.last() == ')')
                ) {
                    expression += "%"
                }
            }
            ACTION_SIGN -> {
                justEvaluated = false
                if (error != null) {
                    error = null
                    expression = ""
                } else {
                    expression = engine.toggleTrailingSign(expression)
                }
            }
            ACTION_EQUALS -> {
                // Equals does nothing on an empty expression, a lone "-" or a trailing operator.
                // When evaluation fails, the expression stays on screen and only the error text is
                // set.
                if (expression.isNotEmpty() && expression != "-" && !CalculatorEngine.isOperatorChar(expression.last())) {
                    when (val result = engine.evaluate(expression)) {
                        is EvaluationResult.Success -> {
                            expression = result.formatted
                            justEvaluated = true
                            error = null
                        }
                        EvaluationResult.DivideByZero -> {
                            error = context.getString(R.string.error_divide_by_zero)
                            justEvaluated = false
                        }
                        EvaluationResult.MathError -> {
                            error = context.getString(R.string.error_math_domain)
                            justEvaluated = false
                        }
                        // For an invalid expression, no state is changed.
                        EvaluationResult.InvalidExpression -> Unit
                    }
                }
            }
        }

        // apply() updates the in-memory preferences at once, so updateWidget below reads the new
        // values even though the disk write finishes later.
        prefs.edit()
            .putString(KEY_EXPRESSION, expression)
            .putString(KEY_ERROR, error)
            .putBoolean(KEY_JUST_EVALUATED, justEvaluated)
            .apply()

        val mgr = AppWidgetManager.getInstance(context)
        // Every placed instance is redrawn, not just the one tapped, because all instances share
        // the one stored expression.
        val ids = mgr.getAppWidgetIds(ComponentName(context, CalculatorWidgetProvider::class.java))
        for (id in ids) {
            updateWidget(context, mgr, id)
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val engine = CalculatorEngine()

        val expression = prefs.getString(KEY_EXPRESSION, "") ?: ""
        val error = prefs.getString(KEY_ERROR, null)

        val views = RemoteViews(context.packageName, R.layout.widget_calculator)

        // An empty expression shows "0". The preview shows the error when there is one, and
        // otherwise the live value prefixed with "= ", or nothing.
        val display = if (expression.isEmpty()) "0" else engine.formatExpressionForDisplay(expression)

        val preview = when {
            error != null -> error
            else -> {
                val live = engine.evaluateLivePreview(expression)
                if (live.isEmpty()) "" else "= $live"
            }
        }

        views.setTextViewText(R.id.widget_display, display)
        views.setTextViewText(R.id.widget_preview, preview)

        val openApp = Intent(context, MainActivity::class.java)
        val openAppPi = PendingIntent.getActivity(
            context,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.widget_open_app, openAppPi)

        // Each button needs its own request code. PendingIntent matching ignores extras, so all
        // ten digit intents share one action and would otherwise collapse into a single intent
        // carrying the last digit.
        fun pending(idx: Int, action: String, char: Char? = null): PendingIntent {
            val i = Intent(context, CalculatorWidgetProvider::class.java).apply {
                this.action = action
                if (char != null) putExtra(EXTRA_CHAR, char)
            }
            return PendingIntent.getBroadcast(
                context,
                idx,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val digits = listOf(
            R.id.w_btn_0 to '0',
            R.id.w_btn_1 to '1',
            R.id.w_btn_2 to '2',
            R.id.w_btn_3 to '3',
            R.id.w_btn_4 to '4',
            R.id.w_btn_5 to '5',
            R.id.w_btn_6 to '6',
            R.id.w_btn_7 to '7',
            R.id.w_btn_8 to '8',
            R.id.w_btn_9 to '9'
        )
        // Digits use request codes 100 to 109, operators 200 to 203 and the other keys 300 to 305,
        // so no two buttons share a code.
        digits.forEachIndexed { index, (id, d) ->
            views.setOnClickPendingIntent(id, pending(100 + index, ACTION_DIGIT, d))
        }

        val ops = listOf(
            R.id.w_btn_add to '+',
            R.id.w_btn_sub to '−',
            R.id.w_btn_mul to '×',
            R.id.w_btn_div to '÷'
        )
        ops.forEachIndexed { index, (id, op) ->
            views.setOnClickPendingIntent(id, pending(200 + index, ACTION_OPERATOR, op))
        }

        views.setOnClickPendingIntent(R.id.w_btn_decimal, pending(300, ACTION_DECIMAL))
        views.setOnClickPendingIntent(R.id.w_btn_clear, pending(301, ACTION_CLEAR))
        views.setOnClickPendingIntent(R.id.w_btn_sign, pending(302, ACTION_SIGN))
        views.setOnClickPendingIntent(R.id.w_btn_percent, pending(303, ACTION_PERCENT))
        views.setOnClickPendingIntent(R.id.w_btn_backspace, pending(304, ACTION_BACKSPACE))
        views.setOnClickPendingIntent(R.id.w_btn_equals, pending(305, ACTION_EQUALS))

        // Replaces the instance's whole view set, which is why every click handler is attached
        // again on each redraw.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    companion object {
        private const val PREFS_NAME = "miniature_widget_prefs"
        private const val KEY_EXPRESSION = "expression"
        private const val KEY_ERROR = "error"
        private const val KEY_JUST_EVALUATED = "just_evaluated"

        /**
         * Every action string starts with this prefix, which the filter in onReceive relies on.
         */
        private const val ACTION_PREFIX = "com.example.widget."
        private const val ACTION_DIGIT = ACTION_PREFIX + "DIGIT"
        private const val ACTION_OPERATOR = ACTION_PREFIX + "OPERATOR"
        private const val ACTION_EQUALS = ACTION_PREFIX + "EQUALS"
        private const val ACTION_DECIMAL = ACTION_PREFIX + "DECIMAL"
        private const val ACTION_CLEAR = ACTION_PREFIX + "CLEAR"
        private const val ACTION_SIGN = ACTION_PREFIX + "SIGN"
        private const val ACTION_PERCENT = ACTION_PREFIX + "PERCENT"
        private const val ACTION_BACKSPACE = ACTION_PREFIX + "BACKSPACE"
        private const val EXTRA_CHAR = "extra_char"
    }
}
