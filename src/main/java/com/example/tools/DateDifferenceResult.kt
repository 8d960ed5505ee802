/*
 * Immutable record pairing year, month and day counts with Long day and week totals.
 */
package com.example.tools

data class DateDifferenceResult(
    val years: Int,
    val months: Int,
    val days: Int,
    val totalDays: Long,
    val totalWeeks: Long
)
