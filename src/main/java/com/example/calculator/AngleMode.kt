/*
 * Two angle units, DEG and RAD, for the calculator.
 */
package com.example.calculator

enum class AngleMode {
    DEG,
    RAD
}
