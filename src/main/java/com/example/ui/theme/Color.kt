package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette: obsidian background, charcoal surfaces, near-white text.
val darkObsidianBackground = Color(0xFF101114)
val darkCharcoalSurface = Color(0xFF1C1D21)
val darkDigitKey = Color(0xFF2A2C31)
val darkUtilityKey = Color(0xFF3A3D45)
val darkScientificKey = Color(0xFF23252A)
val darkPrimaryText = Color(0xFFF5F5F5)
val darkSecondaryText = Color(0xFFB0B3BA)
val darkUtilityText = Color(0xFFDDE3F0)
val darkErrorText = Color(0xFFFF8A80)
val darkDivider = Color(0xFF3C3F46)

// AMOLED palette: true black behind the same text colours as the dark palette.
val amoledBackground = Color(0xFF000000)
val amoledSurface = Color(0xFF0A0A0A)
val amoledDigitKey = Color(0xFF161616)
val amoledUtilityKey = Color(0xFF25272C)
val amoledScientificKey = Color(0xFF101010)
val amoledDivider = Color(0xFF2A2A2A)

// Light palette: alabaster background, stone surfaces, near-black text.
val lightAlabasterBackground = Color(0xFFF4F2EE)
val lightStoneSurface = Color(0xFFE7E4DE)
val lightDigitKey = Color(0xFFFFFFFF)
val lightUtilityKey = Color(0xFFDCE1EA)
val lightScientificKey = Color(0xFFEDEAE4)
val lightPrimaryText = Color(0xFF1A1A1A)
val lightSecondaryText = Color(0xFF55585F)
val lightUtilityText = Color(0xFF1F2A3D)
val lightErrorText = Color(0xFFC62828)
val lightDivider = Color(0xFFCFCBC3)

// High-contrast palettes: pure black or white grounds with strong borders.
val highContrastDarkBg = Color(0xFF000000)
val highContrastDarkSurface = Color(0xFF121212)
val highContrastDarkKey = Color(0xFF1F1F1F)
val highContrastDarkBorder = Color(0xFFFFFFFF)
val highContrastLightBg = Color(0xFFFFFFFF)
val highContrastLightSurface = Color(0xFFF0F0F0)
val highContrastLightKey = Color(0xFFFFFFFF)
val highContrastLightBorder = Color(0xFF000000)
