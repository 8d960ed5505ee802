/*
 * Evaluates calculator expressions typed as text, and offers editing and display helpers for the
 * same text. evaluate closes any open parentheses, splits the text into tokens with tokenize, and
 * hands them to a recursive-descent Parser. The Parser's methods run from loosest to tightest
 * binding: expression, term, power, unary, postfix, primary. Each calls the next, and all share
 * one read position. Failures travel as private exceptions that evaluate maps to EvaluationResult
 * cases, and successful values pass through formatNumber; evaluateLivePreview reuses evaluate but
 * turns every failure into an empty string, while the editing and grouping helpers work on the raw
 * string without tokenizing it.
 */
package com.example.calculator

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.E
import kotlin.math.PI

/**
 * A [BigDecimal]-based calculator engine.
 *
 * Supported features:
 * - Decimal arithmetic in [MathContext.DECIMAL64].
 * - Operator precedence (`+ −` lowest, then `× ÷`, then right-associative `^`, then unary
 *   signs and the postfix items `%`, `!`, `²`), implicit multiplication (`2(3)`, `(2)(3)`,
 *   `2π`), parentheses.
 * - Scientific functions `sin`, `cos`, `tan`, `log` (base-10), `ln`, `√`, in either
 *   DEG or RAD mode.
 * - Constants `π`, `e`; factorial; square.
 * - Divide-by-zero, infinite, NaN, syntax & domain handling.
 */
class CalculatorEngine {

    // ------------------------------------------------------------- public API

    /**
     * Full evaluation of a complete expression. Unclosed parentheses are
     * auto-closed before evaluation.
     */
    fun evaluate(
        expression: String,
        angleMode: AngleMode = AngleMode.DEG,
        precision: Int = DEFAULT_PRECISION,
    ): EvaluationResult {
        // Whitespace is trimmed first, so a blank input is rejected before tokenizing.
        val trimmed = expression.trim()
        if (trimmed.isEmpty()) return EvaluationResult.InvalidExpression

        // Appending the missing ')' lets a half-typed "2×(3+4" evaluate as "2×(3+4)". Stray extra
        // ')' are not removed and show up later as leftover tokens.
        val closed = autoCloseParentheses(trimmed)
        return try {
            // Both tokenize and the parser may throw ParseException, so both run inside the try
            // and map to InvalidExpression.
            val tokens = tokenize(closed)
            if (tokens.isEmpty()) return EvaluationResult.InvalidExpression
            val parser = Parser(tokens, angleMode)
            val value = parser.parseExpression()
            // Tokens left after one complete expression, such as the ')' in "5)" or the "3" in
            // "(2)3", make the whole text invalid instead of silently ignoring the rest.
            if (parser.hasMore()) return EvaluationResult.InvalidExpression
            EvaluationResult.Success(
                value,
                formatNumber(value, precision),
            )
        } catch (e: DivideByZeroException) {
            EvaluationResult.DivideByZero
        } catch (e: MathDomainException) {
            EvaluationResult.MathError
        } catch (e: ParseException) {
            EvaluationResult.InvalidExpression
        } catch (e: ArithmeticException) {
            EvaluationResult.MathError
        }
    }

    /**
     * Tolerant live-preview evaluation. Returns the formatted result, or an empty
     * string when the expression currently can't be evaluated (while the user is
     * mid-typing, errors should not be shown — just blank the preview).
     */
    fun evaluateLivePreview(
        expression: String,
        angleMode: AngleMode = AngleMode.DEG,
        precision: Int = DEFAULT_PRECISION,
    ): String {
        val trimmed = expression.trim()
        if (trimmed.isEmpty()) return ""
        // Don't preview obviously incomplete expressions (dangling operator / open paren
        // handled by auto-close, but something like "5+" should be blank).
        val last = trimmed.last()
        // A trailing operator, '(' or '√' means an operand is still missing, as in "5+" or "2×√",
        // so the preview stays blank.
        if (isOperatorChar(last) || last == '(' || last == '-' || last == '^' || last == '√') {
            return ""
        }
        // Closing here and again inside evaluate is harmless, because evaluate's own auto-close
        // then finds nothing open.
        val closed = autoCloseParentheses(trimmed)
        // Avoid previewing a plain lone number — that's just the number itself.
        val tokens = try {
            tokenize(closed)
        } catch (e: ParseException) {
            return ""
        }
        // A preview appears only once the text does some work. "-5" is one glued Number token and
        // "(5)" has only parentheses and a number, so both stay blank, while "5+3" or "2π" show a
        // value.
        val hasActionableToken = tokens.any {
            it is Token.Operator || it is Token.Function || it is Token.Constant ||
                it is Token.Percent || it is Token.Factorial || it is Token.Square
        }
        if (!hasActionableToken) return ""
        // Every failure maps to "", so the caller can display the returned text directly without
        // inspecting the result kind.
        return when (val result = evaluate(closed, angleMode, precision)) {
            is EvaluationResult.Success -> result.formatted
            EvaluationResult.DivideByZero,
            EvaluationResult.MathError,
            EvaluationResult.InvalidExpression,
            -> ""
        }
    }

    // ---------------------------------------------------------- formatting API

    /**
     * Turns a raw expression string into a nicely spaced, optionally comma-grouped
     * display string. Operators get single spaces around them; unary minus is kept
     * glued to its operand.
     */
    fun formatExpressionForDisplay(expression: String, thousandsSeparator: Boolean = false): String {
        if (expression.isEmpty()) return ""
        val sb = StringBuilder()
        var i = 0
        while (i < expression.length) {
            val ch = expression[i]
            // normalizeOperator also maps ASCII forms to the display symbols, so a binary "2*3"
            // becomes "2 × 3".
            val normalizedOp = normalizeOperator(ch)
            val prev = if (i > 0) expression[i - 1] else null
            // An operator right after "E" or "e" is an exponent sign in scientific
            // notation (e.g. "1.2E+15", "1e-7") and must stay glued together.
            val isExponentSign = prev == 'E' || prev == 'e'
            // An operator is spaced only when it follows an operand: not at the start, not after
            // '(', not after another operator, and not as an exponent sign. '^' is never spaced.
            // So "5×-3" gives "5 × -3" and "(-2)^3" stays as it is.
            val isBinaryOp = normalizedOp != null &&
                normalizedOp != OP_POW &&
                prev != null &&
                prev != '(' &&
                !isExponentSign &&
                !isAnyOperator(prev)

            when {
                isBinaryOp -> sb.append(' ').append(normalizedOp).append(' ')
                else -> sb.append(ch)
            }
            i++
        }
        val spaced = sb.toString()
        // Grouping runs after spacing, so it sees numbers already separated by spaces.
        return if (thousandsSeparator) applyThousandsSeparators(spaced) else spaced
    }

    /** Adds comma grouping to the integer digits of any plain/decimal number in [text]. */
    fun applyThousandsSeparators(text: String): String {
        if (text.isEmpty()) return text
        val out = StringBuilder(text.length + 4)
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            val prev = if (i > 0) text[i - 1] else null
            // Decide whether this digit run starts a "standalone" number we should group.
            val isStandalone = when {
                prev == 'E' || prev == 'e' -> false
                prev == '+' || prev == '-' -> {
                    // Inside an exponent sign run, e.g. "1E-5"
                    if (i >= 2 && (text[i - 2] == 'E' || text[i - 2] == 'e')) false else true
                }
                else -> true
            }
            if (ch.isDigit() && isStandalone && prev != '.') {
                // Gather the full integer part digits.
                val start = i
                // Example: "12345.678E+20 + 6789" groups "12345" into "12,345", copies ".678" and
                // "E+20" unchanged, and later groups "6789" into "6,789".
                while (i < text.length && text[i].isDigit()) i++
                val intPart = text.substring(start, i)
                out.append(groupIntegerDigits(intPart))
                // Skip over fraction / exponent portion untouched.
                if (i < text.length && text[i] == '.') {
                    val fracStart = i
                    i++
                    while (i < text.length && text[i].isDigit()) i++
                    out.append(text, fracStart, i)
                }
                if (i < text.length && (text[i] == 'E' || text[i] == 'e')) {
                    val expStart = i
                    i++
                    if (i < text.length && (text[i] == '+' || text[i] == '-')) i++
                    while (i < text.length && text[i].isDigit()) i++
                    out.append(text, expStart, i)
                }
            } else {
                out.append(ch)
                i++
                // The rest of a digit run that is not a standalone number (".12345") is copied whole.
                while (ch.isDigit() && i < text.length && text[i].isDigit()) out.append(text[i++])
            }
        }
        return out.toString()
    }

    private fun groupIntegerDigits(digits: String): String {
        // Runs of three or fewer digits need no separator.
        if (digits.length <= 3) return digits
        val out = StringBuilder(digits.length + digits.length / 3)
        // firstGroup is the length of the short leading group. For "1234567" it is 1 and commas go
        // before indices 1 and 4, giving "1,234,567"; for "123456" it is 0 and only index 3
        // qualifies, giving "123,456".
        val firstGroup = digits.length % 3
        for (idx in digits.indices) {
            // idx > 0 prevents a leading comma when firstGroup is 0. Inside the leading group the
            // difference is -1 or -2, never a multiple of three, so no comma is added there.
            val atGroupBoundary = idx > 0 && ((idx - firstGroup) % 3 == 0)
            if (atGroupBoundary) out.append(',')
            out.append(digits[idx])
        }
        return out.toString()
    }

    // ---------------------------------------------------------- editing helpers

    /** Toggles the sign of the trailing number in the expression (e.g. "2+5" -> "2+(-5)"). */
    fun toggleTrailingSign(expression: String): String {
        if (expression.isEmpty()) return ""
        // A trailing '%' is set aside and re-added, so "50%" toggles to "-50%" and back.
        val hasPercent = expression.endsWith('%')
        var body = if (hasPercent) expression.dropLast(1) else expression
        // A lone "%" leaves an empty body, and the input comes back unchanged.
        if (body.isEmpty()) return expression

        // Case 1: body ends with a parenthesized negative number: "...(-5)" -> "...5"
        val parenNeg = Regex("^(.*)\\((-(\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?))\\)$").matchEntire(body)
        if (parenNeg != null) {
            val prefix = parenNeg.groupValues[1]
            val numberStr = parenNeg.groupValues[3]
            return prefix + numberStr + (if (hasPercent) "%" else "")
        }

        // Case 2: body is just a negative number: "-5" -> "5"
        val simpleNeg = Regex("^-(\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?)$").matchEntire(body)
        if (simpleNeg != null) {
            val numberStr = simpleNeg.groupValues[1]
            return numberStr + (if (hasPercent) "%" else "")
        }

        // Case 3: trailing positive number -> wrap it: "...5" -> "...(-5)"
        val trailingNum = Regex("^(.*?)(\\d+(?:\\.\\d*)?(?:[eE][+-]?\\d+)?)$").matchEntire(body)
        if (trailingNum != null) {
            val prefix = trailingNum.groupValues[1]
            val numberStr = trailingNum.groupValues[2]
            if (numberStr == "0") return expression // -0 makes no sense; leave as-is
            // With nothing before the number the sign is written bare, "5" to "-5", which case 2
            // later reverses.
            val wrapped = if (prefix.isEmpty()) "-$numberStr" else "$prefix(-$numberStr)"
            return wrapped + (if (hasPercent) "%" else "")
        }
        return expression
    }

    /** Removes the last meaningful token from [expression] (backspace behavior). */
    fun backspace(expression: String): String {
        if (expression.isEmpty()) return ""
        // Strip a multi-char function prefix like "sin(" as a whole token.
        for (fn in FUNCTION_PREFIXES) {
            if (expression.endsWith(fn)) {
                return expression.dropLast(fn.length)
            }
        }
        // Remove the last digit of a parenthesized negative number: "...(-53)" -> "...(-5)",
        // or the whole group once a single digit is left: "...(-5)" -> "..."
        if (expression.endsWith(')')) {
            // lastIndexOf finds the most recent "(-" group, and inner is everything between it and
            // the final ')'. "(-5)×(3)" has an inner part "5)×(3" with non-digits, so it falls
            // through and loses only its last character.
            val openIdx = expression.lastIndexOf("(-")
            if (openIdx >= 0) {
                val inner = expression.substring(openIdx + 2, expression.length - 1)
                if (inner.all { it.isDigit() || it == '.' }) {
                    val prefix = expression.substring(0, openIdx)
                    // Example: "7×(-53)" gives "7×(-5)", then "7×". An empty group "(-)" has an
                    // empty inner part that passes the all() test, so it is removed whole as well.
                    return if (inner.length <= 1) prefix else prefix + "(-" + inner.dropLast(1) + ")"
                }
            }
        }
        var updated = expression.dropLast(1)
        // If the remainder is just a dangling "-", drop it too.
        if (updated == "-") updated = ""
        return updated
    }

    /** Best-effort extraction of the trailing in-progress number token. */
    fun currentTrailingNumberText(expression: String): String {
        if (expression.isEmpty()) return ""
        // Only one trailing '%' and then one ')' are removed. "2+(-12.5)" gives core "2+(-12.5",
        // and the backward scan stops at '-' because it does not follow E or e, returning "12.5".
        val core = expression.removeSuffix("%").removeSuffix(")")
        var i = core.length - 1
        while (i >= 0) {
            val c = core[i]
            // A sign belongs to the number only directly after E or e, so "3×1.2E-7" yields
            // "1.2E-7" while "3-7" yields "7".
            val isSignInExponent = (c == '+' || c == '-') &&
                i > 0 && (core[i - 1] == 'E' || core[i - 1] == 'e')
            if (c.isDigit() || c == '.' || c == 'E' || c == 'e' || isSignInExponent) {
                i--
            } else {
                break
            }
        }
        return core.substring(i + 1)
    }

    /** Number of unclosed '(' in the expression. */
    fun openParenthesesCount(expression: String): Int {
        // A ')' with nothing open is ignored instead of driving the depth negative, so ")("
        // reports 1 and "5)" reports 0.
        var depth = 0
        for (ch in expression) {
            when (ch) {
                '(' -> depth++
                ')' -> if (depth > 0) depth--
            }
        }
        return depth
    }

    private fun autoCloseParentheses(expression: String): String {
        val open = openParenthesesCount(expression)
        // The missing ')' are appended at the very end, which closes the innermost group first:
        // "sin(2×(3" becomes "sin(2×(3))".
        return if (open > 0) expression + ")".repeat(open) else expression
    }

    // --------------------------------------------------------------- tokenizer

    private sealed interface Token {
        /**
         * Operator tokens hold symbols already normalized to the companion constants, so the
         * parser compares only against OP_ADD, OP_SUB, OP_MUL, OP_DIV and OP_POW.
         */
        data class Number(val value: BigDecimal, val isPercent: Boolean = false) : Token
        data class Operator(val symbol: Char) : Token
        data object LeftParen : Token
        data object RightParen : Token
        data object Percent : Token
        data object Factorial : Token
        data object Square : Token
        /**
         * Names are lowercase entries of SUPPORTED_FUNCTIONS; '√' arrives here as "sqrt".
         */
        data class Function(val name: String) : Token
        data class Constant(val symbol: Char) : Token // π or e
    }

    /**
     * Branch order matters. 'e' is matched as a constant before the general letter branch, and a
     * sign is checked for unary use before it can reach the generic operator branch.
     */
    private fun tokenize(input: String): List<Token> {
        val tokens = ArrayList<Token>()
        var i = 0
        while (i < input.length) {
            val ch = input[i]
            when {
                ch.isWhitespace() -> i++
                ch == '(' -> {
                    tokens.add(Token.LeftParen); i++
                }
                ch == ')' -> {
                    tokens.add(Token.RightParen); i++
                }
                ch == '%' -> {
                    tokens.add(Token.Percent); i++
                }
                ch == '!' -> {
                    tokens.add(Token.Factorial); i++
                }
                ch == '²' -> {
                    tokens.add(Token.Square); i++
                }
                // An 'e' straight after digits reaches this branch only when scanNumberEnd did not
                // take it as an exponent, so "2e" becomes the number 2 followed by the constant e.
                ch == 'π' || ch == 'e' -> {
                    tokens.add(Token.Constant(ch)); i++
                }
                ch == '√' -> {
                    tokens.add(Token.Function("sqrt")); i++
                }
                // A whole run of letters forms one name, lowercased with Locale.US so the match
                // does not depend on the device locale; "SIN" is accepted, and any unknown name
                // throws ParseException.
                ch.isLetter() -> {
                    val start = i
                    while (i < input.length && input[i].isLetter()) i++
                    val name = input.substring(start, i).lowercase(Locale.US)
                    if (name in SUPPORTED_FUNCTIONS) {
                        tokens.add(Token.Function(name))
                    } else {
                        throw ParseException()
                    }
                }
                (ch == '-' || ch == '−') &&
                    (tokens.isEmpty() || tokens.last() is Token.Operator || tokens.last() is Token.LeftParen) -> {
                    // Unary minus. Glue it onto a following number literal when possible
                    // so e.g. "5*-3" and "(-2)" parse cleanly.
                    if (i + 1 < input.length && (input[i + 1].isDigit() || input[i + 1] == '.')) {
                        // In "5×-3" the '-' follows the × operator and a digit comes next, so a
                        // single Number(-3) token is produced. In "-(2)" the next character is
                        // '(', so an OP_SUB operator token is added instead.
                        i++
                        val numStart = i
                        i = scanNumberEnd(input, i)
                        // The sign is prefixed as ASCII '-', whichever minus the input used,
                        // because the BigDecimal string constructor reads that form.
                        val number = parseBigDecimal("-" + input.substring(numStart, i))
                        tokens.add(Token.Number(number))
                    } else {
                        // Represent unary minus as an operator; parser handles it.
                        tokens.add(Token.Operator(OP_SUB))
                        i++
                    }
                }
                (ch == '+') &&
                    (tokens.isEmpty() || tokens.last() is Token.Operator || tokens.last() is Token.LeftParen) -> {
                    // Unary plus; the parser handles it.
                    tokens.add(Token.Operator(OP_ADD))
                    i++
                }
                // A number may start with '.', as in ".5"; parseBigDecimal rejects forms such as
                // "." or "1.2.3".
                ch.isDigit() || ch == '.' -> {
                    val start = i
                    i = scanNumberEnd(input, i)
                    val number = parseBigDecimal(input.substring(start, i))
                    tokens.add(Token.Number(number))
                }
                else -> {
                    // Any character that is not a known operator, such as ',' or '&', stops
                    // tokenizing with ParseException.
                    val normalized = normalizeOperator(ch) ?: throw ParseException()
                    tokens.add(Token.Operator(normalized))
                    i++
                }
            }
        }
        return tokens
    }

    /** Scans digits and '.', and an optional exponent (E+12 / e-5). */
    private fun scanNumberEnd(input: String, start: Int): Int {
        // Digits and dots are taken greedily without checking their arrangement; parseBigDecimal
        // validates the result.
        var i = start
        while (i < input.length && (input[i].isDigit() || input[i] == '.')) i++
        if (i < input.length && (input[i] == 'E' || input[i] == 'e')) {
            val expStart = i
            var j = i + 1
            if (j < input.length && (input[j] == '+' || input[j] == '-')) j++
            val digitsStart = j
            while (j < input.length && input[j].isDigit()) j++
            if (j > digitsStart) {
                i = j
            } else {
                i = expStart
            }
        }
        return i
    }

    private fun parseBigDecimal(text: String): BigDecimal {
        return try {
            // "." and "-." are refused explicitly, as is more than one dot. Any other text
            // BigDecimal rejects also becomes ParseException.
            if (text == "." || text == "-.") throw ParseException()
            if (text.count { it == '.' } > 1) throw ParseException()
            BigDecimal(text)
        } catch (e: NumberFormatException) {
            throw ParseException()
        }
    }

    // ------------------------------------------------------ formatting results

    /**
     * Formats a [BigDecimal] as a clean string at [precision] decimal places,
     * trailing zeros stripped, using scientific notation for very large or very
     * small magnitudes.
     */
    fun formatNumber(value: BigDecimal, precision: Int = DEFAULT_PRECISION): String {
        // This covers zero of any scale, such as 0.000.
        if (value.compareTo(BigDecimal.ZERO) == 0) return "0"
        // The requested precision is clamped to 2..12 decimal places, so 20 acts as 12 and 0 acts
        // as 2.
        val scale = precision.coerceIn(MIN_PRECISION, MAX_PRECISION)
        val absValue = value.abs()
        // Magnitudes from 1E-8 up to, but not including, 1E12 print in plain notation; all others
        // go scientific.
        val useScientific = absValue >= SCIENTIFIC_UPPER || absValue < SCIENTIFIC_LOWER

        if (!useScientific) {
            // stripTrailingZeros can leave a negative scale (100 becomes 1E+2), so toPlainString
            // is needed to print "100". Example: 2÷3 at precision 12 gives 0.666666666667; 0.001
            // at precision 2 rounds to zero and prints "0".
            val rounded = value.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros()
            return if (rounded.compareTo(BigDecimal.ZERO) == 0) "0" else rounded.toPlainString()
        }

        // US symbols fix '.' as the decimal point regardless of the device locale.
        val symbols = DecimalFormatSymbols(Locale.US)
        // The mantissa gets at most eight fraction digits whatever the precision: 1234567890123
        // prints as "1.23456789E12" and 0.000000001 as "1E-9".
        val pattern = "0." + "#".repeat(scale.coerceAtMost(8)) + "E0"
        val formatter = DecimalFormat(pattern, symbols).apply {
            roundingMode = RoundingMode.HALF_UP
        }
        return formatter.format(value)
    }

    // ------------------------------------------------------------------ parser

    private class Parser(
        private val tokens: List<Token>,
        private val angleMode: AngleMode,
    ) {
        /**
         * pos indexes the next unread token. Each parse method advances it only past tokens it
         * consumes, and evaluate checks it afterwards through hasMore.
         */
        private var pos = 0

        fun hasMore(): Boolean = pos < tokens.size

        /**
         * Loosest level: left-associative + and −, so "10−3−2" is (10−3)−2 = 5.
         */
        fun parseExpression(): BigDecimal {
            var left = parseTerm().value
            while (pos < tokens.size) {
                val op = tokens[pos] as? Token.Operator ?: break
                // Any other operator, or a ')', ends this level and is left for the caller.
                if (op.symbol != OP_ADD && op.symbol != OP_SUB) break
                pos++
                val right = parseTerm()
                // Percentage-add/subtract semantics:
                // "200 + 10%" yields 220 (10% of 200), not 200.10.
                val rightValue = if (right.isSinglePercent) {
                    left.multiply(right.rawPercentValue, MATH_CONTEXT).divide(HUNDRED, MATH_CONTEXT)
                } else {
                    right.value
                }
                left = when (op.symbol) {
                    OP_ADD -> left.add(rightValue, MATH_CONTEXT)
                    else -> left.subtract(rightValue, MATH_CONTEXT)
                }
            }
            return left
        }

        private fun parseTerm(): TermEval {
            var left = parsePower()
            while (pos < tokens.size) {
                val next = tokens[pos]
                when {
                    // compareTo treats 0, 0.0 and 0.00 alike as zero. DECIMAL64 division rounds
                    // non-terminating quotients such as 1÷3 to 16 significant digits instead of
                    // throwing.
                    next is Token.Operator && (next.symbol == OP_MUL || next.symbol == OP_DIV) -> {
                        pos++
                        val right = parsePower()
                        val value = when (next.symbol) {
                            OP_MUL -> left.value.multiply(right.value, MATH_CONTEXT)
                            else -> {
                                if (right.value.compareTo(BigDecimal.ZERO) == 0) throw DivideByZeroException()
                                left.value.divide(right.value, MATH_CONTEXT)
                            }
                        }
                        left = TermEval(value)
                    }
                    // Implicit multiplication before '(', a constant or a function:
                    // "2(3)", "(2)(3)", "2π", "2sin(90)".
                    next is Token.LeftParen || next is Token.Constant || next is Token.Function -> {
                        val right = parsePower()
                        left = TermEval(left.value.multiply(right.value, MATH_CONTEXT))
                    }
                    else -> break
                }
            }
            return left
        }

        /**
         * The base comes from parseUnary, so a sign binds tighter than '^': "−(2)^2" negates 2
         * first and gives 4.
         */
        private fun parsePower(): TermEval {
            val base = parseUnary()
            if (pos < tokens.size) {
                val op = tokens[pos] as? Token.Operator
                if (op != null && op.symbol == OP_POW) {
                    pos++
                    // Right-associative: recurse into parsePower.
                    val exponent = parsePower()
                    val value = computePower(base.value, exponent.value)
                    return TermEval(value)
                }
            }
            return base
        }

        private fun parseUnary(): TermEval {
            if (pos < tokens.size) {
                val token = tokens[pos]
                // Each sign recurses once, so signs may repeat. Negating a percentage returns a
                // fresh TermEval, which drops its percentage flag.
                if (token is Token.Operator && (token.symbol == OP_SUB || token.symbol == OP_ADD)) {
                    pos++
                    val inner = parseUnary()
                    val value = if (token.symbol == OP_SUB) inner.value.negate() else inner.value
                    return TermEval(value)
                }
            }
            return parsePostfix()
        }

        private fun parsePostfix(): TermEval {
            var current = parsePrimary()
            while (pos < tokens.size) {
                val token = tokens[pos]
                // Postfix items apply left to right, so "3!²" is (3!)² = 36 and "50%%" is 0.005.
                when (token) {
                    is Token.Percent -> {
                        pos++
                        val raw = current.value
                        val value = raw.divide(HUNDRED, MATH_CONTEXT)
                        current = TermEval(value, isSinglePercent = true, rawPercentValue = raw)
                    }
                    is Token.Factorial -> {
                        pos++
                        val value = computeFactorial(current.value)
                        current = TermEval(value)
                    }
                    is Token.Square -> {
                        pos++
                        current = TermEval(current.value.multiply(current.value, MATH_CONTEXT))
                    }
                    else -> break
                }
            }
            return current
        }

        private fun parsePrimary(): TermEval {
            if (pos >= tokens.size) throw ParseException()
            val token = tokens[pos]
            return when (token) {
                is Token.Number -> {
                    pos++
                    TermEval(token.value)
                }
                is Token.Constant -> {
                    pos++
                    val value = when (token.symbol) {
                        'π' -> BigDecimal.valueOf(PI)
                        'e' -> BigDecimal.valueOf(E)
                        else -> throw ParseException()
                    }
                    TermEval(value)
                }
                is Token.LeftParen -> {
                    pos++
                    val inner = parseExpression()
                    // Anything other than ')' after the inner expression, as in "(2 3)", throws; a
                    // ')' missing at the very end was already supplied by auto-close.
                    if (pos < tokens.size && tokens[pos] is Token.RightParen) {
                        pos++
                        TermEval(inner)
                    } else {
                        throw ParseException()
                    }
                }
                is Token.Function -> {
                    pos++
                    // Require an argument in parentheses, but tolerate a bare operand
                    // too (e.g. "sin 30" -> treated as if parenthesized).
                    val argValue: BigDecimal = if (pos < tokens.size && tokens[pos] is Token.LeftParen) {
                        pos++
                        val inner = parseExpression()
                        if (pos < tokens.size && tokens[pos] is Token.RightParen) {
                            pos++
                        } else {
                            throw ParseException()
                        }
                        inner
                    } else {
                        parseUnary().value
                    }
                    TermEval(evaluateFunction(token.name, argValue))
                }
                else -> throw ParseException()
            }
        }

        private fun evaluateFunction(name: String, arg: BigDecimal): BigDecimal {
            // All functions work in double precision. A BigDecimal too large for a double becomes
            // infinite here and is rejected as a domain error.
            val d = arg.toDouble()
            if (d.isNaN() || d.isInfinite()) throw MathDomainException()
            val result = when (name) {
                "sin" -> kotlin.math.sin(toRadiansIfDeg(d))
                "cos" -> kotlin.math.cos(toRadiansIfDeg(d))
                "tan" -> {
                    // tan is undefined at 90 + 180k degrees; guard to avoid huge magnitudes.
                    if (angleMode == AngleMode.DEG) {
                        // This maps any angle into [0, 180), negatives included: −90 gives ((−90 %
                        // 180) + 180) % 180 = 90, so tan(−90°) and tan(270°) both throw.
                        val norm = ((d % 180.0) + 180.0) % 180.0
                        if (kotlin.math.abs(norm - 90.0) < 1e-12) throw MathDomainException()
                    }
                    val t = kotlin.math.tan(toRadiansIfDeg(d))
                    // RAD mode has no exact pole check. This bound rejects inputs next to π/2,
                    // such as the double π/2 itself, whose tangent is about 1.6e16.
                    if (kotlin.math.abs(t) > 1e15) throw MathDomainException()
                    t
                }
                "log" -> {
                    // Zero and negative arguments are rejected before the library call would
                    // return negative infinity or NaN.
                    if (d <= 0.0) throw MathDomainException()
                    kotlin.math.log10(d)
                }
                "ln" -> {
                    if (d <= 0.0) throw MathDomainException()
                    kotlin.math.ln(d)
                }
                "sqrt" -> {
                    // The sign test uses the exact BigDecimal, so even a tiny negative argument is
                    // rejected.
                    if (arg < BigDecimal.ZERO) throw MathDomainException()
                    kotlin.math.sqrt(d)
                }
                else -> throw ParseException()
            }
            // NaN or infinite results are reported as domain errors and never converted.
            if (result.isNaN() || result.isInfinite()) throw MathDomainException()
            // Snap near-zero results (e.g. sin(π) -> ~1.2e-16,
            // cos(π/2) -> ~6e-17) before converting to an exact decimal type.
            return cleanDoubleToBigDecimal(result)
        }

        private fun toRadiansIfDeg(value: Double): Double {
            return if (angleMode == AngleMode.DEG) Math.toRadians(value) else value
        }

        private fun computePower(base: BigDecimal, exponent: BigDecimal): BigDecimal {
            // stripTrailingZeros turns 2.0 into 2 and 100 into 1E+2, so a scale of zero or less
            // marks an integer exponent.
            val integerExp = exponent.stripTrailingZeros()
            if (integerExp.scale() <= 0) {
                // Exact integer powers; any ArithmeticException falls back to the double path.
                try {
                    val exp = integerExp.intValueExact()
                    // Integer exponents within ±999 use BigDecimal.pow rounded to DECIMAL64;
                    // larger ones, or ones outside int range where intValueExact throws, take the
                    // double path. x^0 is 1, and 2^-2 is 1 ÷ (2^2) = 0.25.
                    if (exp in -999..999) {
                        return when {
                            exp == 0 -> BigDecimal.ONE
                            exp > 0 -> base.pow(exp, MATH_CONTEXT)
                            else -> {
                                // DivideByZeroException is not an ArithmeticException, so it
                                // escapes the catch below and reaches evaluate.
                                if (base.compareTo(BigDecimal.ZERO) == 0) throw DivideByZeroException()
                                BigDecimal.ONE.divide(base.pow(-exp, MATH_CONTEXT), MATH_CONTEXT)
                            }
                        }
                    }
                } catch (e: ArithmeticException) {
                }
            }
            // The double path handles fractional and very large exponents: 2^0.5 gives
            // 1.4142135623730951. A negative base with a fractional exponent gives NaN, and
            // 10^1000 gives infinity; both are reported as domain errors.
            val b = base.toDouble()
            val e = exponent.toDouble()
            // Zero raised to a negative power is a division by zero, the same result as the exact
            // path.
            if (b == 0.0 && e < 0.0) throw DivideByZeroException()
            val res = Math.pow(b, e)
            if (res.isNaN() || res.isInfinite()) throw MathDomainException()
            return cleanDoubleToBigDecimal(res)
        }

        private fun computeFactorial(value: BigDecimal): BigDecimal {
            val stripped = value.stripTrailingZeros()
            // After stripping zeros the value must be a non-negative integer, so "5.0!" is
            // accepted while "2.5!" and "(-1)!" throw.
            if (stripped.scale() > 0 || stripped < BigDecimal.ZERO) throw MathDomainException()
            val n = try {
                stripped.intValueExact()
            } catch (e: ArithmeticException) {
                throw MathDomainException()
            }
            // n above 170 is refused; 0! and 1! skip the loop and return 1.
            if (n > MAX_FACTORIAL) throw MathDomainException()
            var acc = BigDecimal.ONE
            for (k in 2..n) {
                // Each product is rounded to DECIMAL64, so results longer than 16 significant
                // digits, such as 25!, are approximate.
                acc = acc.multiply(BigDecimal.valueOf(k.toLong()), MATH_CONTEXT)
            }
            return acc
        }

        private fun cleanDoubleToBigDecimal(d: Double): BigDecimal {
            // Treat tiny values as zero, e.g. sin(180°).
            if (kotlin.math.abs(d) < 1e-13) return BigDecimal.ZERO
            // BigDecimal.valueOf uses the double's shortest decimal string. sin(30°), computed as
            // 0.49999999999999994, keeps that value here, and formatNumber later rounds it to 0.5.
            return BigDecimal.valueOf(d)
        }
    }

    /**
     * Holds a term's value plus, for a bare percentage, the value before division that
     * parseExpression needs. Every step other than '%' builds a fresh instance with the flag
     * cleared.
     */
    private data class TermEval(
        val value: BigDecimal,
        val isSinglePercent: Boolean = false,
        val rawPercentValue: BigDecimal = BigDecimal.ZERO,
    )

    /**
     * These unchecked exceptions unwind the recursive parser at once and are caught only in
     * evaluate, each mapping to one EvaluationResult.
     */
    private class ParseException : RuntimeException()
    private class DivideByZeroException : RuntimeException()
    private class MathDomainException : RuntimeException()

    companion object {
        /**
         * These are the symbols stored in tokens. OP_SUB is the Unicode minus, so an ASCII '-'
         * must pass through normalizeOperator before any comparison.
         */
        const val OP_ADD = '+'
        const val OP_SUB = '−'
        const val OP_MUL = '×'
        const val OP_DIV = '÷'
        const val OP_POW = '^'

        /**
         * Out-of-range precisions passed to formatNumber are clamped into this range.
         */
        const val MIN_PRECISION = 2
        const val MAX_PRECISION = 12
        const val DEFAULT_PRECISION = 12

        private val HUNDRED = BigDecimal(100)
        /**
         * DECIMAL64 gives 16 significant digits with half-even rounding for all parser arithmetic.
         */
        private val MATH_CONTEXT: MathContext = MathContext.DECIMAL64
        /**
         * formatNumber uses plain notation from 1E-8 inclusive up to 1E12 exclusive.
         */
        private val SCIENTIFIC_UPPER = BigDecimal("1E12")
        private val SCIENTIFIC_LOWER = BigDecimal("1E-8")
        private const val MAX_FACTORIAL = 170

        /**
         * These are the names tokenize accepts; "sqrt" can be typed as letters or produced from
         * '√'.
         */
        private val SUPPORTED_FUNCTIONS = setOf("sin", "cos", "tan", "log", "ln", "sqrt")
        /**
         * backspace deletes each of these suffixes as one unit. No entry is a suffix of another,
         * so the order of the list does not change the result.
         */
        private val FUNCTION_PREFIXES = listOf("sin(", "cos(", "tan(", "log(", "ln(", "√(")

        /** Treats the ASCII and Unicode forms of each operator as interchangeable. */
        fun normalizeOperator(ch: Char): Char? = when (ch) {
            '+' -> OP_ADD
            '-', '−' -> OP_SUB
            '*', '×' -> OP_MUL
            '/', '÷' -> OP_DIV
            '^' -> OP_POW
            else -> null
        }

        fun isOperatorChar(ch: Char): Boolean = normalizeOperator(ch) != null

        /**
         * Covers the same characters as isOperatorChar and is used to check the previous character
         * in formatExpressionForDisplay.
         */
        private fun isAnyOperator(ch: Char): Boolean =
            ch == '+' || ch == '-' || ch == '−' || ch == '*' || ch == '×' || ch == '/' || ch == '÷' || ch == '^'
    }
}
