/*
 * Immutable record of a unit's id, label, symbol and Double scaling factor.
 */
package com.example.tools

data class ConversionUnit(
    val id: String,
    val label: String,
    val symbol: String,
    val toBaseFactor: Double
)
