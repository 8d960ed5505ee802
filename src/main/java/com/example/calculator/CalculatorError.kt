/*
 * Two failure kinds: division by zero and a general math error.
 */
package com.example.calculator

enum class CalculatorError {
    DIVIDE_BY_ZERO,
    MATH_ERROR
}
