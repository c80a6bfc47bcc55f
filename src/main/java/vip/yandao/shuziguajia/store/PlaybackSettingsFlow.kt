/*
 * Exposes the playback speed and offsets as a Flow of Triples; each collect call collects upstream
 * through a new PlaybackSettingsCollector.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackSettingsFlow(private val upstream: Flow<Preferences>) :
        Flow<Triple<Float, Long, Long>> {
        override suspend fun collect(collector: FlowCollector<Triple<Float, Long, Long>>) {
            upstream.collect(PlaybackSettingsCollector(collector))
        }
    }
