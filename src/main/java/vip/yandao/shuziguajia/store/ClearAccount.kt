/*
 * Removes the four stored account keys, token, refresh token, account and nickname, from a
 * preferences edit.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearAccount() {
    remove(SettingsStore.Keys.ACC_TOKEN); remove(SettingsStore.Keys.ACC_REFRESH)
    remove(SettingsStore.Keys.ACC_ACCOUNT); remove(SettingsStore.Keys.ACC_NICKNAME)
}
