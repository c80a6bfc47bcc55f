/*
 * Removes the device token, PC URL and PC name keys from a preferences edit.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearPairing() {
    remove(SettingsStore.Keys.DEVICE_TOKEN); remove(SettingsStore.Keys.PC_URL); remove(SettingsStore.Keys.PC_NAME)
}
