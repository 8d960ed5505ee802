/*
 * Defines the accent colour choices. Each choice carries a display label, four colour values for
 * dark themes and four matching values for light themes.
 */
package com.example.data

/**
 * Constructor order matters: the first four Long values fill the dark fields and the last four
 * fill the light fields.
 */
enum class AccentColorOption(
    val label: String,
    val darkPrimaryHex: Long,
    val darkContainerHex: Long,
    val darkOperatorInkHex: Long,
    val darkOnPrimaryHex: Long,
    val lightPrimaryHex: Long,
    val lightContainerHex: Long,
    val lightOperatorInkHex: Long,
    val lightOnPrimaryHex: Long
) {
    AMBER("Warm Amber", 0xFFF59E0B, 0xFF3A2B18, 0xFFFFB74D, 0xFF1A1205, 0xFFD97706, 0xFFFCE8C8, 0xFFB45309, 0xFFFFFFFF),
    COBALT("Cobalt Blue", 0xFF3B82F6, 0xFF1A2A44, 0xFF7CB3FF, 0xFFFFFFFF, 0xFF2563EB, 0xFFDBEAFE, 0xFF1D4ED8, 0xFFFFFFFF),
    MINT("Emerald Mint", 0xFF10B981, 0xFF133329, 0xFF6EE7B7, 0xFF042217, 0xFF059669, 0xFFD1FAE5, 0xFF047857, 0xFFFFFFFF),
    CORAL("Crimson Coral", 0xFFEF4444, 0xFF3D1A1C, 0xFFFCA5A5, 0xFFFFFFFF, 0xFFDC2626, 0xFFFEE2E2, 0xFFB91C1C, 0xFFFFFFFF),
    VIOLET("Violet Orchid", 0xFF8B5CF6, 0xFF2B2046, 0xFFC4B5FD, 0xFFFFFFFF, 0xFF7C3AED, 0xFFEDE9FE, 0xFF6D28D9, 0xFFFFFFFF)
}
