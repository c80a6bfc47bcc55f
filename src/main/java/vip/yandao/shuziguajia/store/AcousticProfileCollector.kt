/*
 * Forwards the stored acoustic profile string from each Preferences snapshot, falling back to
 * "CALL_EVIDENCE" when that key has never been written.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal class AcousticProfileCollector(private val collector: FlowCollector<String>) :
        FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[Keys.CAP_ACOUSTIC_PROFILE] ?: "CALL_EVIDENCE")
        }
    }
