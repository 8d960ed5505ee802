/*
 * Every input the calculator reacts to forms one sealed set of actions, so a handler can match
 * them exhaustively with a when expression. Inputs with no payload are singleton data objects, and
 * inputs that carry a value are data classes holding it.
 */
package com.example.calculator

import com.example.data.CalculatorSettings

sealed interface CalculatorAction {
    data class Digit(val digit: Char) : CalculatorAction
    data class Operator(val operator: Char) : CalculatorAction
    data class Function(val prefix: String) : CalculatorAction
    data class Constant(val symbol: Char) : CalculatorAction
    data object Decimal : CalculatorAction
    data object OpenParen : CalculatorAction
    data object CloseParen : CalculatorAction
    data object Clear : CalculatorAction
    data object Backspace : CalculatorAction
    data object ToggleSign : CalculatorAction
    data object Percent : CalculatorAction
    data object Equals : CalculatorAction
    data object MemoryClear : CalculatorAction
    data object MemoryRecall : CalculatorAction
    data object MemoryAdd : CalculatorAction
    data object MemorySubtract : CalculatorAction
    data object Power : CalculatorAction
    data object Square : CalculatorAction
    data object Factorial : CalculatorAction
    data object ToggleAngleMode : CalculatorAction
    /**
     * The flag is nullable, so a handler must cover null as well as true and false.
     */
    data class SetScientificExpanded(val expanded: Boolean?) : CalculatorAction
    data class SelectHistoryEntry(val entry: HistoryEntry) : CalculatorAction
    data object ClearHistory : CalculatorAction
    data object ToggleHistory : CalculatorAction
    data object FlipOneHandedSide : CalculatorAction
    /**
     * This holds a function rather than new values, so the change is computed from whatever
     * settings the handler passes in.
     */
    data class UpdateSettings(val transform: (CalculatorSettings) -> CalculatorSettings) : CalculatorAction
}
