/*
 * Immutable BigDecimal record holding tip amount, total amount and per-person amount.
 */
package com.example.tools

import java.math.BigDecimal

data class TipSplitResult(
    val tipAmount: BigDecimal,
    val totalAmount: BigDecimal,
    val perPersonAmount: BigDecimal
)
