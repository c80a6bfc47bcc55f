/*
 * Saves login results into a preferences edit: the token always, the refresh token or its removal
 * when null, and account and nickname only when non-null.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.saveAccount(
    token: String, refresh: String?, account: String?, nickname: String?,
) {
    this[Keys.ACC_TOKEN] = token
    if (refresh != null) this[Keys.ACC_REFRESH] = refresh else remove(Keys.ACC_REFRESH)
    if (account != null) this[Keys.ACC_ACCOUNT] = account
    if (nickname != null) this[Keys.ACC_NICKNAME] = nickname
}
