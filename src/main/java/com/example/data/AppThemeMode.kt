/*
 * Lists the app's theme choices, each with a label for display.
 */
package com.example.data

enum class AppThemeMode(val label: String) {
    SYSTEM("System"),
    DARK("Dark"),
    LIGHT("Light"),
    AMOLED("AMOLED")
}
