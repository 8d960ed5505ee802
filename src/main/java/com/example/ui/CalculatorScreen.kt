package com.example.ui

import androidx.compose.runtime.Composable

// PLACEHOLDER, to be replaced
@Composable
fun CalculatorScreen(uiState: com.example.calculator.CalculatorUiState, onAction: (com.example.calculator.CalculatorAction) -> Unit, onNavigateToTools: () -> Unit, onNavigateToSettings: () -> Unit, onNavigateToAbout: () -> Unit) {
}
