/*
 * Builds the app's root composable. It gets the calculator view model through a factory built from
 * the current context, collects its UI state in a lifecycle-aware way, and themes the whole tree
 * from the user's settings. A saveable destination value picks one of four screens, which
 * cross-fade on change. Screens change the destination only through callbacks that rewrite it,
 * while calculator input and settings edits flow back through the view model's onAction. About
 * remembers which screen opened it so that its back callback can return there.
 */
package com.example

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.calculator.CalculatorAction
import com.example.calculator.CalculatorViewModel
import com.example.ui.AboutScreen
import com.example.ui.CalculatorScreen
import com.example.ui.SettingsScreen
import com.example.ui.ToolsScreen
import com.example.ui.theme.MiniatureCalculatorTheme

@Suppress("ObjectName")
internal object ComposableSingletons {
  /**
   * viewModel(...) is scoped to the surrounding owner, so recompositions of this lambda reuse the
   * same view model instead of building a new one from the factory.
   */
  val mainContent: @Composable () -> Unit = {
        val context = LocalContext.current
        val viewModel: CalculatorViewModel = viewModel(
            factory = CalculatorViewModel.factory(context)
        )
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()

        // Simple navigation state management
        var currentDestination by rememberSaveable { mutableStateOf(AppDestination.CALCULATOR) }
        // Screen to return to when leaving About
        var aboutReturnDestination by rememberSaveable { mutableStateOf(AppDestination.CALCULATOR) }

        // Determine which screen to show based on destination
        MiniatureCalculatorTheme(
            themeMode = uiState.settings.themeMode,
            accentColor = uiState.settings.accentColor,
            highContrast = uiState.settings.highContrastEnabled,
            largeText = uiState.settings.largeTextEnabled
        ) {
            // Keyed on the enum, so each assignment to currentDestination fades the old screen out
            // while the new one fades in.
            AnimatedContent(
                targetState = currentDestination,
                transitionSpec = {
                    fadeIn() togetherWith fadeOut()
                },
                label = "screen_navigation"
            ) { destination ->
                when (destination) {
                    // The start screen. It is also where back leads from both Tools and Settings.
                    AppDestination.CALCULATOR -> {
                        // Key presses go straight to the view model through the onAction
                        // reference. Opening About records CALCULATOR as its return target.
                        CalculatorScreen(
                            uiState = uiState,
                            onAction = viewModel::onAction,
                            onNavigateToTools = {
                                currentDestination = AppDestination.TOOLS
                            },
                            onNavigateToSettings = {
                                currentDestination = AppDestination.SETTINGS
                            },
                            onNavigateToAbout = {
                                aboutReturnDestination = AppDestination.CALCULATOR
                                currentDestination = AppDestination.ABOUT
                            }
                        )
                    }
                    
                    AppDestination.TOOLS -> {
                        // Tools only reads the settings, and its back callback always returns to
                        // the calculator.
                        ToolsScreen(
                            settings = uiState.settings,
                            onNavigateBack = {
                                currentDestination = AppDestination.CALCULATOR
                            }
                        )
                    }
                    
                    AppDestination.SETTINGS -> {
                        // Each settings change is wrapped in CalculatorAction.UpdateSettings so it
                        // shares the view model's one action path, and the new settings come back
                        // through uiState to re-theme the app. Opening About here records
                        // SETTINGS, so Calculator → Settings → About → back lands in Settings, and
                        // back again reaches Calculator.
                        SettingsScreen(
                            settings = uiState.settings,
                            onUpdateSettings = { updateAction ->
                                viewModel.onAction(CalculatorAction.UpdateSettings(updateAction))
                            },
                            onNavigateToAbout = {
                                aboutReturnDestination = AppDestination.SETTINGS
                                currentDestination = AppDestination.ABOUT
                            },
                            onNavigateBack = {
                                currentDestination = AppDestination.CALCULATOR
                            }
                        )
                    }
                    
                    AppDestination.ABOUT -> {
                        // Back reads aboutReturnDestination. Both callers assign it before
                        // switching currentDestination, so it is already set when About shows.
                        AboutScreen(
                            settings = uiState.settings,
                            onNavigateBack = {
                                currentDestination = aboutReturnDestination
                            }
                        )
                    }
                }
            }
        }
  }
}
