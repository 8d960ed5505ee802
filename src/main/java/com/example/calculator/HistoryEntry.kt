/*
 * Pairs an expression with its result string under a numeric id.
 */
package com.example.calculator

data class HistoryEntry(
    val id: Long,
    val expression: String,
    val result: String
)
