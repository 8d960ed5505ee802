package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.CalculatorSettings

/**
 * Back, by arrow or system press, goes through onNavigateBack, which returns to whichever screen
 * opened About. settings is passed by navigation but nothing here depends on it.
 */
@Composable
fun AboutScreen(settings: CalculatorSettings, onNavigateBack: () -> Unit) {
    BackHandler(onBack = onNavigateBack)
    Scaffold(topBar = { BackTopBar(stringResource(R.string.title_about), onNavigateBack) }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Decorative: the app name below says the same.
            Image(
                painter = painterResource(R.drawable.calculator_icon_fg_1794733682651),
                contentDescription = null,
                modifier = Modifier.size(96.dp)
            )
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
            Text(
                "A calculator with scientific functions, memory and history, everyday tools, " +
                    "and a home-screen widget.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
