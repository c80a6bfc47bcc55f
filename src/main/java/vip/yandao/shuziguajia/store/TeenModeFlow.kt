/*
 * Delivers a TeenModeState for each Preferences snapshot, passing the SettingsStore through so the
 * collector can read the current day on every emission.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TeenModeFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) :
        Flow<TeenModeState> {
        override suspend fun collect(collector: FlowCollector<TeenModeState>) {
            upstream.collect(TeenModeStateCollector(collector, store))
        }
    }
