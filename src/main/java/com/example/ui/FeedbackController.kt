/*
 * Plays key-press feedback: each performKeyFeedback call reads both settings flags at that moment
 * and fires a haptic tick, a click sound, both or neither.
 */
package com.example.ui

import android.media.AudioManager
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.example.data.CalculatorSettings

class FeedbackController(
    private val haptic: HapticFeedback,
    private val audioManager: AudioManager?,
    private val settings: CalculatorSettings,
) {
    fun performKeyFeedback() {
        if (settings.hapticsEnabled) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        if (settings.soundEnabled) {
            // No sound plays when audioManager is null, even with sound enabled.
            audioManager?.playSoundEffect(AudioManager.FX_KEY_CLICK)
        }
    }
}
