/*
 * Turns each preferences snapshot into the capture audio mode string, falling back to "MIC" when
 * the key is unset.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

class CapAudioModeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // This emits one value per upstream snapshot and does not filter out repeats.
        upstream.collect { prefs -> collector.emit(prefs[Keys.CAP_AUDIO_MODE] ?: "MIC") }
    }
}
