/*
 * Attaches one shared Preferences DataStore to Context, so every caller reads and writes the same
 * named file.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.calculatorDataStore: DataStore<Preferences> by preferencesDataStore("miniature_calculator_prefs")
