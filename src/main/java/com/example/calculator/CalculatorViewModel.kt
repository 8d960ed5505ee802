/*
 * Holds the calculator screen's whole state in one StateFlow and changes it in response to user
 * actions. Each action goes through onAction to a handler that rewrites the raw expression string,
 * then rebuilds the display and live preview through buildUpdatedState. History, memory and
 * settings also come from a persistence flow collected in init, which is merged into the current
 * state. Handlers write their changes back to persistence in viewModelScope coroutines. The init
 * collector and handleEquals both use nextHistoryId, so new history ids stay above every stored
 * id.
 */
package com.example.calculator

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.CalculatorPersistence
import com.example.data.CalculatorSettings
import com.example.data.DataStoreCalculatorPersistence
import com.example.data.InMemoryCalculatorPersistence
import com.example.data.OneHandedMode
import java.math.BigDecimal
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CalculatorViewModel(
    private val engine: CalculatorEngine = CalculatorEngine(),
    private val persistence: CalculatorPersistence = InMemoryCalculatorPersistence()
) : ViewModel() {
    /**
     * Every handler changes state through MutableStateFlow.update, which applies the transform
     * atomically. The private mutable flow is exposed only as the read-only uiState.
     */
    private val _uiState = MutableStateFlow(CalculatorUiState())
    val uiState: StateFlow<CalculatorUiState> = _uiState.asStateFlow()

    /**
     * Id for the next history entry. The init collector raises it above the largest stored id, so
     * if stored ids run 1 to 7, the next entry gets 8.
     */
    private var nextHistoryId = 1L

    init {
        viewModelScope.launch {
            // Each emission keeps the user's current rawExpression but re-formats it with the
            // stored settings. Only the first MAX_HISTORY_ITEMS entries of the stored history are
            // kept.
            persistence.dataFlow.collect { persisted ->
                val maxId = persisted.history.maxOfOrNull { it.id } ?: 0L
                // The counter only ever rises. After ClearHistory stores an empty list, maxId is 0
                // and the counter keeps its value, so ids are not reused.
                if (maxId >= nextHistoryId) {
                    nextHistoryId = maxId + 1
                }
                _uiState.update {
                    it.copy(
                        display = formatDisplay(it.rawExpression, persisted.settings),
                        preview = evaluatePreview(it.rawExpression, persisted.settings),
                        history = persisted.history.take(MAX_HISTORY_ITEMS),
                        memoryValue = persisted.memoryValue,
                        settings = persisted.settings
                    )
                }
            }
        }
    }

    fun onAction(action: CalculatorAction) {
        when (action) {
            is CalculatorAction.Digit -> handleDigit(action.digit)
            CalculatorAction.Decimal -> handleDecimal()
            is CalculatorAction.Operator -> handleOperator(action.operator)
            CalculatorAction.ToggleSign -> handleToggleSign()
            CalculatorAction.Percent -> handlePercent()
            CalculatorAction.Clear -> handleClear()
            CalculatorAction.Backspace -> handleBackspace()
            CalculatorAction.Equals -> handleEquals()
            CalculatorAction.ToggleHistory -> _uiState.update { it.copy(isHistoryExpanded = !it.isHistoryExpanded) }
            is CalculatorAction.SelectHistoryEntry -> handleSelectHistory(action.entry)
            // The list is emptied in memory at once, and the stored copy is cleared
            // asynchronously.
            CalculatorAction.ClearHistory -> {
                _uiState.update { it.copy(history = emptyList()) }
                viewModelScope.launch { persistence.saveHistory(emptyList()) }
            }
            is CalculatorAction.SetScientificExpanded -> _uiState.update {
                // A null value toggles the panel, while true or false sets it directly.
                it.copy(isScientificExpanded = action.expanded ?: !it.isScientificExpanded)
            }
            CalculatorAction.ToggleAngleMode -> {
                // DEG becomes RAD, and any other mode becomes DEG.
                val next = if (_uiState.value.settings.angleMode == AngleMode.DEG) AngleMode.RAD else AngleMode.DEG
                updateSettings { it.copy(angleMode = next) }
            }
            is CalculatorAction.Function -> handleFunction(action.prefix)
            is CalculatorAction.Constant -> handleConstant(action.symbol)
            is CalculatorAction.OpenParen -> handleOpenParen()
            is CalculatorAction.CloseParen -> handleCloseParen()
            is CalculatorAction.Square -> handlePostfix('²')
            is CalculatorAction.Power -> handleOperator(CalculatorEngine.OP_POW)
            is CalculatorAction.Factorial -> handlePostfix('!')
            is CalculatorAction.MemoryAdd -> handleMemoryDelta(add = true)
            is CalculatorAction.MemorySubtract -> handleMemoryDelta(add = false)
            is CalculatorAction.MemoryRecall -> handleMemoryRecall()
            is CalculatorAction.MemoryClear -> {
                _uiState.update { it.copy(memoryValue = "") }
                viewModelScope.launch { persistence.saveMemory("") }
            }
            is CalculatorAction.UpdateSettings -> updateSettings(action.transform)
            is CalculatorAction.FlipOneHandedSide -> updateSettings {
                it.copy(
                    oneHandedMode = when (it.oneHandedMode) {
                        OneHandedMode.LEFT -> OneHandedMode.RIGHT
                        OneHandedMode.RIGHT -> OneHandedMode.LEFT
                        OneHandedMode.OFF -> OneHandedMode.RIGHT
                    }
                )
            }
        }
    }

    /**
     * The same transform is applied to the in-memory settings for an immediate redraw and is also
     * passed to persistence.updateSettings. Because of this it runs on both copies, and the stored
     * result arrives again through the init collector.
     */
    private fun updateSettings(transform: (CalculatorSettings) -> CalculatorSettings) {
        val updated = transform(_uiState.value.settings)
        _uiState.update {
            it.copy(
                settings = updated,
                display = formatDisplay(it.rawExpression, updated),
                preview = evaluatePreview(it.rawExpression, updated)
            )
        }
        viewModelScope.launch {
            persistence.updateSettings(transform)
        }
    }

    private fun handleDigit(digit: Char) {
        if (!digit.isDigit()) return
        _uiState.update { current ->
            val base = if (current.justEvaluated || current.error != null) "" else current.rawExpression
            val trailing = engine.currentTrailingNumberText(base)
            val last = base.lastOrNull()
            val next = when {
                // These characters get an implied multiplication, so "5%" followed by 3 becomes
                // "5%×3".
                last == '%' || last == ')' || last == '!' || last == '²' || last == 'π' || last == 'e' -> "$base×$digit"
                // A trailing number of exactly "0" is replaced, not extended, so "12+0" followed
                // by 7 becomes "12+7".
                trailing == "0" -> base.dropLast(1) + digit
                else -> base + digit
            }
            buildUpdatedState(current, next, justEvaluated = false)
        }
    }

    private fun handleDecimal() {
        _uiState.update { current ->
            val base = if (current.justEvaluated || current.error != null) "" else current.rawExpression
            val last = base.lastOrNull()
            val trailing = engine.currentTrailingNumberText(base)

            val next = when {
                // A leading zero is added where no number has started yet, so "3+" becomes "3+0.".
                base.isEmpty() || last == '-' || last == '(' || CalculatorEngine.isOperatorChar(last ?: '\u0000') -> "${base}0."
                last == '%' || last == ')' || last == '!' || last == '²' || last == 'π' || last == 'e' -> "$base×0."
                // A number that already has a decimal point or an exponent leaves the state
                // unchanged.
                trailing.contains('.') || trailing.contains('E', ignoreCase = true) -> return@update current
                else -> "$base."
            }
            buildUpdatedState(current, next, justEvaluated = false)
        }
    }

    private fun handleOperator(operator: Char) {
        // Characters that the engine does not normalize to an operator are ignored.
        val normalized = CalculatorEngine.normalizeOperator(operator) ?: return
        _uiState.update { current ->
            if (current.error != null) return@update buildUpdatedState(current, "", justEvaluated = false)
            val base = current.rawExpression

            // On an empty expression, only minus is accepted, to start a negative number.
            if (base.isEmpty()) {
                if (normalized == CalculatorEngine.OP_SUB) {
                    buildUpdatedState(current, "-", justEvaluated = false)
                } else {
                    current
                }
            } else if (base == "-") {
                // A lone "-" cannot take another operator.
                current
            } else {
                val last = base.lastOrNull()
                val next = when {
                    // After '(' only a unary minus is allowed, and no operator after that minus.
                    last == '(' && normalized == CalculatorEngine.OP_SUB -> "$base-"
                    last == '(' || last == '-' -> return@update current
                    // Any other trailing operator is swapped, so "7+" followed by × becomes "7×".
                    last != null && CalculatorEngine.isOperatorChar(last) -> base.dropLast(1) + normalized
                    else -> base + normalized
                }
                buildUpdatedState(current, next, justEvaluated = false)
            }
        }
    }

    /**
     * Unlike a digit, a function prefix is appended directly, with no implied multiplication.
     */
    private fun handleFunction(prefix: String) {
        _uiState.update { current ->
            val base = if (current.justEvaluated || current.error != null) "" else current.rawExpression
            buildUpdatedState(current, base + prefix, justEvaluated = false)
        }
    }

    private fun handleConstant(symbol: Char) {
        _uiState.update { current ->
            val base = if (current.justEvaluated || current.error != null) "" else current.rawExpression
            buildUpdatedState(current, base + symbol, justEvaluated = false)
        }
    }

    private fun handleOpenParen() {
        _uiState.update { current ->
            val base = if (current.justEvaluated || current.error != null) "" else current.rawExpression
            buildUpdatedState(current, base + "(", justEvaluated = false)
        }
    }

    private fun handleCloseParen() {
        _uiState.update { current ->
            if (current.error != null) return@update current
            val base = current.rawExpression
            // A ')' is added only while an unmatched '(' exists and the last character can end an
            // operand.
            val openCount = engine.openParenthesesCount(base)
            if (openCount <= 0) return@update current
            val last = base.lastOrNull() ?: return@update current
            if (last == '(' || last == '-' || CalculatorEngine.isOperatorChar(last)) return@update current
            buildUpdatedState(current, base + ")", justEvaluated = false)
        }
    }

    /**
     * Handles '²' and '!'. Both need an operand directly before them: a digit, ')', π or e.
     */
    private fun handlePostfix(symbol: Char) {
        _uiState.update { current ->
            if (current.error != null) return@update buildUpdatedState(current, "", justEvaluated = false)
            val base = current.rawExpression
            val last = base.lastOrNull() ?: return@update current
            if (!last.isDigit() && last != ')' && last != 'π' && last != 'e') return@update current
            buildUpdatedState(current, base + symbol, justEvaluated = false)
        }
    }

    private fun handleToggleSign() {
        _uiState.update { current ->
            if (current.error != null) return@update buildUpdatedState(current, "", justEvaluated = false)
            val updated = engine.toggleTrailingSign(current.rawExpression)
            // When the engine returns the same text, the state is left untouched, so justEvaluated
            // and the preview are kept.
            if (updated == current.rawExpression) return@update current
            buildUpdatedState(current, updated, justEvaluated = false)
        }
    }

    private fun handlePercent() {
        _uiState.update { current ->
            if (current.error != null) return@update buildUpdatedState(current, "", justEvaluated = false)
            val base = current.rawExpression
            val last = base.lastOrNull() ?: return@update current
            // Percent follows the same operand rule as the postfix symbols.
            if (!last.isDigit() && last != ')' && last != 'π' && last != 'e') return@update current
            buildUpdatedState(current, base + "%", justEvaluated = false)
        }
    }

    /**
     * Only the expression, error and evaluated flag are reset. History, memory and settings are
     * kept.
     */
    private fun handleClear() {
        _uiState.update {
            it.copy(
                rawExpression = "",
                display = "0",
                preview = "",
                error = null,
                justEvaluated = false
            )
        }
    }

    private fun handleBackspace() {
        _uiState.update { current ->
            if (current.error != null) {
                return@update buildUpdatedState(current, "", justEvaluated = false)
            }
            // An empty expression is left as is, so engine.backspace is only given non-empty text.
            if (current.rawExpression.isEmpty()) return@update current

            val next = engine.backspace(current.rawExpression)
            buildUpdatedState(current, next, justEvaluated = false)
        }
    }

    private fun handleEquals() {
        // This handler works on a snapshot outside update because it has side effects: it consumes
        // a history id and writes to persistence.
        val state = _uiState.value
        val expr = state.rawExpression
        // Incomplete input such as "", "-" or a trailing operator is ignored.
        if (expr.isEmpty() || expr == "-") return
        if (CalculatorEngine.isOperatorChar(expr.last())) return

        var shouldRecordHistory = true

        when (val result = engine.evaluate(expr, state.settings.angleMode, state.settings.decimalPrecision)) {
            is EvaluationResult.Success -> {
                val originalDisplay = engine.formatExpressionForDisplay(expr, state.settings.thousandsSeparatorEnabled)
                val formattedResult = formatResultDisplay(result.formatted, state.settings)
                // No history entry is made when the expression already shows its own result and
                // contains no %, π, e, !, ² or '('. For example, pressing equals on "42" displays
                // "42" and adds nothing. Both sides use the same thousands-separator setting.
                if (originalDisplay == formattedResult && !expr.contains('%') && !expr.any { it == 'π' || it == 'e' || it == '!' || it == '²' || it == '(' }) {
                    shouldRecordHistory = false
                }

                // The new entry goes first and the list is cut to MAX_HISTORY_ITEMS. It stores the
                // display form of the expression and the engine's formatted result.
                val updatedHistory = if (shouldRecordHistory) {
                    (listOf(
                        HistoryEntry(
                            id = nextHistoryId++,
                            expression = originalDisplay,
                            result = result.formatted
                        )
                    ) + _uiState.value.history).take(MAX_HISTORY_ITEMS)
                } else {
                    _uiState.value.history
                }

                // The result becomes the new raw expression with justEvaluated set. A digit then
                // starts over, while an operator continues from the result because handleOperator
                // ignores justEvaluated.
                _uiState.update {
                    it.copy(
                        rawExpression = result.formatted,
                        display = formatDisplay(result.formatted, it.settings),
                        preview = "",
                        error = null,
                        history = updatedHistory,
                        justEvaluated = true
                    )
                }
                if (shouldRecordHistory) {
                    viewModelScope.launch { persistence.saveHistory(updatedHistory) }
                }
            }
            // The expression is kept as it was, so after an error the input can be cleared or
            // replaced.
            EvaluationResult.DivideByZero -> {
                _uiState.update {
                    it.copy(
                        preview = "",
                        error = CalculatorError.DIVIDE_BY_ZERO,
                        justEvaluated = false
                    )
                }
            }
            EvaluationResult.MathError -> {
                _uiState.update {
                    it.copy(
                        preview = "",
                        error = CalculatorError.MATH_ERROR,
                        justEvaluated = false
                    )
                }
            }
            // An expression the engine cannot parse leaves the state untouched.
            EvaluationResult.InvalidExpression -> Unit
        }
    }

    private fun handleMemoryDelta(add: Boolean) {
        val state = _uiState.value
        // An empty expression counts as 0, so M+ and M- on an empty display leave memory at its
        // value.
        val expr = if (state.rawExpression.isEmpty()) "0" else state.rawExpression
        
        when (val eval = engine.evaluate(expr, state.settings.angleMode, state.settings.decimalPrecision)) {
            is EvaluationResult.Success -> {
                // A memory string that is empty or does not parse starts from zero.
                val mem = state.memoryValue.toBigDecimalOrNull() ?: BigDecimal.ZERO
                val newMem = if (add) mem.add(eval.value) else mem.subtract(eval.value)
                // A zero total is stored as "", which MemoryRecall and MemoryClear treat as no
                // memory. For example, memory 5 with M- of 5 gives "".
                val newMemString = if (newMem.compareTo(BigDecimal.ZERO) == 0) "" else engine.formatNumber(newMem, state.settings.decimalPrecision)
                
                // Setting justEvaluated makes the next digit replace the expression instead of
                // extending it.
                _uiState.update { it.copy(memoryValue = newMemString, justEvaluated = true) }
                viewModelScope.launch { persistence.saveMemory(newMemString) }
            }
            else -> {} // Ignore invalid evaluations
        }
    }

    private fun handleMemoryRecall() {
        val mem = _uiState.value.memoryValue
        if (mem.isEmpty()) return
        
        _uiState.update { current ->
            val nextRaw = if (current.justEvaluated || current.error != null || current.rawExpression.isEmpty()) {
                mem
            } else {
                // A negative value is wrapped in parentheses. With memory "-3", "8+" becomes
                // "8+(-3)" and "8" becomes "8×(-3)".
                if (CalculatorEngine.isOperatorChar(current.rawExpression.last()) || current.rawExpression.last() == '(') {
                    val memString = if (mem.startsWith('-')) "($mem)" else mem
                    current.rawExpression + memString
                } else {
                    val memString = if (mem.startsWith('-')) "($mem)" else mem
                    current.rawExpression + "×" + memString
                }
            }
            buildUpdatedState(current, nextRaw, justEvaluated = false)
        }
    }

    /**
     * Loads the entry's result as a fresh value, closes the history panel and marks it as
     * evaluated.
     */
    private fun handleSelectHistory(entry: HistoryEntry) {
        _uiState.update { state ->
            state.copy(
                rawExpression = entry.result,
                display = formatDisplay(entry.result, state.settings),
                preview = "",
                error = null,
                isHistoryExpanded = false,
                justEvaluated = true
            )
        }
    }

    /**
     * Shared rebuild for every edit. It derives display and preview from the same settings and
     * always clears any error.
     */
    private fun buildUpdatedState(state: CalculatorUiState, nextRaw: String, justEvaluated: Boolean): CalculatorUiState {
        return state.copy(
            rawExpression = nextRaw,
            display = formatDisplay(nextRaw, state.settings),
            preview = evaluatePreview(nextRaw, state.settings),
            error = null,
            justEvaluated = justEvaluated
        )
    }

    private fun formatDisplay(rawExpression: String, settings: CalculatorSettings): String {
        // An empty expression shows "0", not a blank display.
        if (rawExpression.isEmpty()) return "0"
        return engine.formatExpressionForDisplay(rawExpression, thousandsSeparator = settings.thousandsSeparatorEnabled)
    }

    private fun evaluatePreview(rawExpression: String, settings: CalculatorSettings): String {
        val preview = engine.evaluateLivePreview(rawExpression, settings.angleMode, settings.decimalPrecision)
        return formatResultDisplay(preview, settings)
    }

    /**
     * An empty preview result stays empty instead of being formatted.
     */
    private fun formatResultDisplay(rawResult: String, settings: CalculatorSettings): String {
        if (rawResult.isEmpty()) return ""
        return if (settings.thousandsSeparatorEnabled) engine.applyThousandsSeparators(rawResult) else rawResult
    }

    companion object {
        /**
         * This cap is applied both to stored history in init and to new entries in handleEquals.
         */
        const val MAX_HISTORY_ITEMS = 10

        /**
         * Only the application context is captured. The factory supplies DataStore persistence in
         * place of the in-memory default used by the constructor.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            val appContext = context.applicationContext
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val engine = CalculatorEngine()
                    val persistence = DataStoreCalculatorPersistence(appContext)
                    // Returns a CalculatorViewModel whatever modelClass is requested.
                    return CalculatorViewModel(engine, persistence) as T
                }
            }
        }
    }
}
