/*
 * Writes the device token, PC URL and PC name into a preferences edit, leaving DEVICE_ID
 * untouched.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.savePairing(token: String, pcUrl: String, pcName: String) {
    this[SettingsStore.Keys.DEVICE_TOKEN] = token
    this[SettingsStore.Keys.PC_URL] = pcUrl
    this[SettingsStore.Keys.PC_NAME] = pcName
}
