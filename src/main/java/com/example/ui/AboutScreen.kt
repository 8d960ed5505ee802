package com.example.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER, to be replaced
@Composable
fun AboutScreen(settings: com.example.data.CalculatorSettings, onNavigateBack: () -> Unit) {
}
