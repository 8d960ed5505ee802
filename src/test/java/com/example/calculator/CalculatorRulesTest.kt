package com.example.calculator

import com.example.data.InMemoryCalculatorPersistence
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** Engine and ViewModel rules, as tables of input to expected output. */
@OptIn(ExperimentalCoroutinesApi::class)
class CalculatorRulesTest {
    private val engine = CalculatorEngine()

    private fun check(vararg cases: Pair<String, String>, f: (String) -> String) =
        cases.forEach { (input, want) -> assertEquals(input, want, f(input)) }

    private fun eval(expr: String) = when (val r = engine.evaluate(expr)) {
        is EvaluationResult.Success -> r.formatted
        else -> r.toString()
    }

    @Test
    fun precedenceImplicitMultiplicationAndPercent() = check(
        "2+3×4" to "14", "2^3^2" to "512", "10−4−3" to "3", "8÷4÷2" to "1", "2×3^2" to "18",
        "2(3)" to "6", "(2)(3)" to "6", "6÷2(3)" to "9", "2π" to "6.28318530718", "2sin(90)" to "2",
        "200+10%" to "220", "200−10%" to "180", "50%×2" to "1", "200+10%×2" to "200.2",
        f = ::eval
    )

    @Test
    fun postfixAndDomainErrors() = check(
        "3!²" to "36", "√4²" to "4", "√9+1" to "4", "0!" to "1",
        "log(0)" to "MathError", "ln(-1)" to "MathError", "tan(90)" to "MathError", "tan(-90)" to "MathError",
        "(-8)^0.5" to "MathError", "171!" to "MathError", "2.5!" to "MathError", "170!" to "7.25741562E306",
        "5÷0" to "DivideByZero", "0^-1" to "DivideByZero", "2 3" to "InvalidExpression",
        f = ::eval
    )

    @Test
    fun numberAndExpressionFormatting() {
        check(
            "999999999999" to "999999999999", "1E12" to "1E12", "1234567890123" to "1.23456789E12",
            "0.00000001" to "0.00000001", "0.000000009" to "9E-9", "-1E15" to "-1E15",
        ) { engine.formatNumber(BigDecimal(it)) }
        check("2.005" to "2.01", "0.001" to "0") { engine.formatNumber(BigDecimal(it), 2) }
        check(
            "1234567.891" to "1,234,567.891", "1234.5678" to "1,234.5678", "-1234+5678" to "-1,234+5,678",
            "1.23456789E12" to "1.23456789E12", "1E-12345" to "1E-12345", ".12345" to ".12345",
        ) { engine.applyThousandsSeparators(it) }
        check(
            "5×-3" to "5 × -3", "-5+3" to "-5 + 3", "2^-3" to "2^-3", "(-2)−1" to "(-2) − 1",
            "1.2E+15+1" to "1.2E+15 + 1", "2*3/4-1" to "2 × 3 ÷ 4 − 1",
        ) { engine.formatExpressionForDisplay(it) }
        assertEquals("1,234 + 5", engine.formatExpressionForDisplay("1234+5", thousandsSeparator = true))
    }

    @Before
    fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    /** Key strokes: digits . + − × ÷, ± sign, < backspace, = equals, s sin(. */
    private fun type(keys: String): String {
        val vm = CalculatorViewModel(persistence = InMemoryCalculatorPersistence())
        keys.forEach {
            vm.onAction(
                when (it) {
                    '.' -> CalculatorAction.Decimal
                    '±' -> CalculatorAction.ToggleSign
                    '<' -> CalculatorAction.Backspace
                    '=' -> CalculatorAction.Equals
                    's' -> CalculatorAction.Function("sin(")
                    in '0'..'9' -> CalculatorAction.Digit(it)
                    else -> CalculatorAction.Operator(it)
                }
            )
        }
        return vm.uiState.value.rawExpression
    }

    @Test
    fun editingRules() = check(
        "03" to "3", "5+03" to "5+3", "103" to "103", "5+." to "5+0.", "." to "0.", "1.5." to "1.5",
        "5+×" to "5×", "×" to "", "5±" to "-5", "5±±" to "5", "2+5±" to "2+(-5)", "2+5±±" to "2+5",
        "2+s<" to "2+", "3+5±<" to "3+", "3+53±<" to "3+(-5)", "2+3=7" to "7", "2+3=+" to "5+",
        f = ::type
    )
}
