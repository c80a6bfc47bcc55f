/*
 * Packs playback speed and the subtitle and audio offsets from each Preferences snapshot into one
 * Triple, using 1.0f speed and 0L offsets when unset.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal class PlaybackSettingsCollector(
            private val collector: FlowCollector<Triple<Float, Long, Long>>
        ) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // Consumers read this positionally as speed, subtitle offset, audio offset, so
                // reordering these would silently swap values.
                collector.emit(
                        Triple(
                                value[Keys.PREF_SPEED] ?: 1.0f,
                                value[Keys.PREF_SUB_OFFSET] ?: 0L,
                                value[Keys.PREF_AUDIO_OFFSET] ?: 0L
                        )
                )
            }
        }
