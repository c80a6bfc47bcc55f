/*
 * Builds a TeenModeState from each Preferences snapshot by combining the enabled flag, PIN
 * presence, daily limit, today's usage and unlock deadline. The day is read again on every
 * emission, so usage stored under an earlier date drops to zero.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal class TeenModeStateCollector(
            private val collector: FlowCollector<TeenModeState>, private val store: SettingsStore
        ) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Read once per emission so the date check and the emitted day agree.
                val today = store.today()
                // A missing usage date counts as today, so any stored usage still applies.
                val date = value[Keys.TEEN_USED_DATE] ?: today
                val enabled = value[Keys.TEEN_MODE] ?: false
                // A stored but empty hash counts as no PIN.
                val hasPin = !value[Keys.TEEN_PIN_HASH].isNullOrEmpty()
                // With no limit saved, the daily limit is 40 minutes.
                val dailyLimitMin = value[Keys.TEEN_DAILY_LIMIT_MIN] ?: 40
                // Stored usage only counts when it was recorded today
                val usedMs = if (date == today) value[Keys.TEEN_USED_MS] ?: 0L else 0L
                // 0L when unset.
                val unlockUntil = value[Keys.TEEN_UNLOCK_UNTIL] ?: 0L
                collector.emit(
                        TeenModeState(
                                enabled,
                                hasPin,
                                dailyLimitMin,
                                usedMs,
                                today,
                                unlockUntil
                        )
                )
            }
        }
