/*
 * Writes the playback speed and the subtitle and audio offsets in milliseconds into a preferences
 * edit, storing each value as given.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.savePlayerPrefs(speed: Float, subOffsetMs: Long, audioOffsetMs: Long) {
    this[SettingsStore.Keys.PREF_SPEED] = speed
    this[SettingsStore.Keys.PREF_SUB_OFFSET] = subOffsetMs
    this[SettingsStore.Keys.PREF_AUDIO_OFFSET] = audioOffsetMs
}
