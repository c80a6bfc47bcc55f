/*
 * Writes the chosen language code into a preferences edit and marks the language as set.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLanguage(code: String) {
    this[SettingsStore.Keys.LANG] = code
    // LANG_SET becomes "1" even when the code is empty.
    this[SettingsStore.Keys.LANG_SET] = "1"
}
