/*
 * Closed set of outcomes from evaluating an expression, so a `when` over it can be exhaustive.
 */
package com.example.calculator

import java.math.BigDecimal

sealed interface EvaluationResult {
    data class Success(val value: BigDecimal, val formatted: String) : EvaluationResult
    data object DivideByZero : EvaluationResult
    data object InvalidExpression : EvaluationResult
    data object MathError : EvaluationResult
}
