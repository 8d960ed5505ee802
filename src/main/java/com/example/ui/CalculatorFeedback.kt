/*
 * Builds a FeedbackController from the current haptic feedback handler, the context's audio
 * service and the given settings, and keeps it across recompositions. If the system service is not
 * an AudioManager, the cast yields null.
 */
package com.example.ui

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import com.example.data.CalculatorSettings

@Composable
fun rememberFeedbackController(settings: CalculatorSettings): FeedbackController {
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val audioManager = remember(context) {
        context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    }
    // The two flags are keys, not the settings object, so a new controller appears when either
    // flag flips.
    return remember(haptic, audioManager, settings.hapticsEnabled, settings.soundEnabled) {
        FeedbackController(
            haptic = haptic,
            audioManager = audioManager,
            settings = settings,
        )
    }
}
