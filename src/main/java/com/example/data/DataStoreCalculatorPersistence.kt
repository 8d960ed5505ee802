/*
 * Maps a Preferences DataStore to and from the calculator's persisted state: settings, calculation
 * history and a memory string. Reads go through dataFlow, which decodes every snapshot the store
 * emits. Writes go through three suspend methods, each running its own edit transaction. Enum
 * settings are stored by constant name. History is stored as a single JSON array string. Missing
 * or unreadable values fall back to fixed defaults, and updateSettings repeats those same defaults
 * when it rebuilds the current settings.
 */
package com.example.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.calculator.AngleMode
import com.example.calculator.CalculatorEngine
import com.example.calculator.HistoryEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class DataStoreCalculatorPersistence(private val context: Context) : CalculatorPersistence {

    /**
     * Each store snapshot is decoded into a new PersistedCalculatorData. An enum name that no
     * longer matches a constant makes valueOf throw; runCatching turns that into null, so the
     * default is used.
     */
    override val dataFlow: Flow<PersistedCalculatorData> = context.calculatorDataStore.data.map { prefs ->
        val themeMode = prefs[KEY_THEME_MODE]?.let { name ->
            runCatching { AppThemeMode.valueOf(name) }.getOrNull()
        } ?: AppThemeMode.SYSTEM

        val accentColor = prefs[KEY_ACCENT_COLOR]?.let { name ->
            runCatching { AccentColorOption.valueOf(name) }.getOrNull()
        } ?: AccentColorOption.AMBER

        val hapticsEnabled = prefs[KEY_HAPTICS] ?: true
        val soundEnabled = prefs[KEY_SOUND] ?: false
        // Clamping covers values written before a range change and values written unclamped by
        // updateSettings. A stored number above MAX_PRECISION reads back as MAX_PRECISION.
        val decimalPrecision = (prefs[KEY_PRECISION] ?: CalculatorEngine.DEFAULT_PRECISION)
            .coerceIn(CalculatorEngine.MIN_PRECISION, CalculatorEngine.MAX_PRECISION)
        val thousandsSeparatorEnabled = prefs[KEY_THOUSANDS_SEP] ?: false
        val oneHandedMode = prefs[KEY_ONE_HANDED]?.let { name ->
            runCatching { OneHandedMode.valueOf(name) }.getOrNull()
        } ?: OneHandedMode.OFF
        val highContrastEnabled = prefs[KEY_HIGH_CONTRAST] ?: false
        val largeTextEnabled = prefs[KEY_LARGE_TEXT] ?: false
        val angleMode = prefs[KEY_ANGLE_MODE]?.let { name ->
            runCatching { AngleMode.valueOf(name) }.getOrNull()
        } ?: AngleMode.DEG

        val settings = CalculatorSettings(
            themeMode = themeMode,
            accentColor = accentColor,
            hapticsEnabled = hapticsEnabled,
            soundEnabled = soundEnabled,
            decimalPrecision = decimalPrecision,
            thousandsSeparatorEnabled = thousandsSeparatorEnabled,
            oneHandedMode = oneHandedMode,
            highContrastEnabled = highContrastEnabled,
            largeTextEnabled = largeTextEnabled,
            angleMode = angleMode
        )

        val history = decodeHistory(prefs[KEY_HISTORY_JSON])
        // A missing memory key reads as an empty string, never null.
        val memoryValue = prefs[KEY_MEMORY_VALUE].orEmpty()

        PersistedCalculatorData(
            settings = settings,
            history = history,
            memoryValue = memoryValue
        )
    }

    /**
     * Rebuilds the current settings inside the edit transaction, so the read, the transform and
     * the write happen as one atomic step against the same snapshot. Its defaults and parsing copy
     * dataFlow's. If one copy changes, the other must change too, or transform will see different
     * values from the ones observers see.
     */
    override suspend fun updateSettings(transform: (CalculatorSettings) -> CalculatorSettings) {
        context.calculatorDataStore.edit { prefs ->
            val currentThemeMode = prefs[KEY_THEME_MODE]?.let { name ->
                runCatching { AppThemeMode.valueOf(name) }.getOrNull()
            } ?: AppThemeMode.SYSTEM

            val currentAccentColor = prefs[KEY_ACCENT_COLOR]?.let { name ->
                runCatching { AccentColorOption.valueOf(name) }.getOrNull()
            } ?: AccentColorOption.AMBER

            val currentHapticsEnabled = prefs[KEY_HAPTICS] ?: true
            val currentSoundEnabled = prefs[KEY_SOUND] ?: false
            val currentDecimalPrecision = (prefs[KEY_PRECISION] ?: CalculatorEngine.DEFAULT_PRECISION)
                .coerceIn(CalculatorEngine.MIN_PRECISION, CalculatorEngine.MAX_PRECISION)
            val currentThousandsSeparatorEnabled = prefs[KEY_THOUSANDS_SEP] ?: false
            val currentOneHandedMode = prefs[KEY_ONE_HANDED]?.let { name ->
                runCatching { OneHandedMode.valueOf(name) }.getOrNull()
            } ?: OneHandedMode.OFF
            val currentHighContrastEnabled = prefs[KEY_HIGH_CONTRAST] ?: false
            val currentLargeTextEnabled = prefs[KEY_LARGE_TEXT] ?: false
            val currentAngleMode = prefs[KEY_ANGLE_MODE]?.let { name ->
                runCatching { AngleMode.valueOf(name) }.getOrNull()
            } ?: AngleMode.DEG

            val current = CalculatorSettings(
                themeMode = currentThemeMode,
                accentColor = currentAccentColor,
                hapticsEnabled = currentHapticsEnabled,
                soundEnabled = currentSoundEnabled,
                decimalPrecision = currentDecimalPrecision,
                thousandsSeparatorEnabled = currentThousandsSeparatorEnabled,
                oneHandedMode = currentOneHandedMode,
                highContrastEnabled = currentHighContrastEnabled,
                largeTextEnabled = currentLargeTextEnabled,
                angleMode = currentAngleMode
            )

            // All ten keys are written back, including values that only came from defaults. After
            // the first update, those defaults are stored explicitly. Precision is written as
            // transform returned it, with no clamp.
            val updated = transform(current)
            prefs[KEY_THEME_MODE] = updated.themeMode.name
            prefs[KEY_ACCENT_COLOR] = updated.accentColor.name
            prefs[KEY_HAPTICS] = updated.hapticsEnabled
            prefs[KEY_SOUND] = updated.soundEnabled
            prefs[KEY_PRECISION] = updated.decimalPrecision
            prefs[KEY_THOUSANDS_SEP] = updated.thousandsSeparatorEnabled
            prefs[KEY_ONE_HANDED] = updated.oneHandedMode.name
            prefs[KEY_HIGH_CONTRAST] = updated.highContrastEnabled
            prefs[KEY_LARGE_TEXT] = updated.largeTextEnabled
            prefs[KEY_ANGLE_MODE] = updated.angleMode.name
        }
    }

    /**
     * Overwrites the whole stored history with the given list; nothing is appended.
     */
    override suspend fun saveHistory(history: List<HistoryEntry>) {
        context.calculatorDataStore.edit { prefs ->
            prefs[KEY_HISTORY_JSON] = encodeHistory(history)
        }
    }

    /**
     * Stores the string exactly as given, with no validation.
     */
    override suspend fun saveMemory(memoryValue: String) {
        context.calculatorDataStore.edit { prefs ->
            prefs[KEY_MEMORY_VALUE] = memoryValue
        }
    }

    /**
     * Keeps list order; an empty list encodes as an empty JSON array.
     */
    private fun encodeHistory(history: List<HistoryEntry>): String {
        val array = JSONArray()
        history.forEach { entry ->
            val obj = JSONObject()
            obj.put("id", entry.id)
            obj.put("expression", entry.expression)
            obj.put("result", entry.result)
            array.put(obj)
        }
        return array.toString()
    }

    // Missing or malformed stored history yields an empty list.
    private fun decodeHistory(rawJson: String?): List<HistoryEntry> {
        if (rawJson.isNullOrBlank()) return emptyList()
        // Any exception drops the whole list rather than just the bad entry. That includes a
        // missing field, a wrong type or an element that is not an object.
        return runCatching {
            val array = JSONArray(rawJson)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    add(
                        HistoryEntry(
                            id = obj.getLong("id"),
                            expression = obj.getString("expression"),
                            result = obj.getString("result")
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * The string names are the identifiers stored on disk. Renaming one orphans the saved value,
     * which then reads as its default. Renaming an enum constant does the same to values saved
     * under the old name.
     */
    companion object {
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_ACCENT_COLOR = stringPreferencesKey("accent_color")
        private val KEY_HAPTICS = booleanPreferencesKey("haptics_enabled")
        private val KEY_SOUND = booleanPreferencesKey("sound_enabled")
        private val KEY_PRECISION = intPreferencesKey("decimal_precision")
        private val KEY_THOUSANDS_SEP = booleanPreferencesKey("thousands_separator_enabled")
        private val KEY_ONE_HANDED = stringPreferencesKey("one_handed_mode")
        private val KEY_HIGH_CONTRAST = booleanPreferencesKey("high_contrast_enabled")
        private val KEY_LARGE_TEXT = booleanPreferencesKey("large_text_enabled")
        private val KEY_ANGLE_MODE = stringPreferencesKey("angle_mode")
        private val KEY_HISTORY_JSON = stringPreferencesKey("history_json")
        private val KEY_MEMORY_VALUE = stringPreferencesKey("memory_value")
    }
}
