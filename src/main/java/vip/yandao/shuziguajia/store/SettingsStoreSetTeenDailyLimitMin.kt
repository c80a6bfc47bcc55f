/*
 * Saves the teen daily limit in minutes, clamped to the range 10 to 120.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTeenDailyLimitMin(minutes: Int) {
    // For example, 5 is stored as 10 and 200 as 120.
    this[SettingsStore.Keys.TEEN_DAILY_LIMIT_MIN] = minutes.coerceIn(10, 120)
}
