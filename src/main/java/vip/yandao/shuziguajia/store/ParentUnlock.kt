/*
 * Stores an epoch-millisecond unlock deadline of now plus minutes times 60,000, so 30 minutes adds
 * 1,800,000 ms.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.parentUnlock(minutes: Int) {
    this[Keys.TEEN_UNLOCK_UNTIL] = System.currentTimeMillis() + minutes * 60_000L
}
