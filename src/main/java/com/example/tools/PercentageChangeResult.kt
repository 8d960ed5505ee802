/*
 * Immutable record holding a BigDecimal difference and percent change, plus a validity flag.
 */
package com.example.tools

import java.math.BigDecimal

data class PercentageChangeResult(
    val difference: BigDecimal,
    val percentChange: BigDecimal,
    val isValid: Boolean
)
