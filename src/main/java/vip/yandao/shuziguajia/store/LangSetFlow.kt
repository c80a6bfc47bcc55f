/*
 * Derives a boolean from the stored LANG_SET string for each preferences snapshot.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

/**
 * Emits true when the stored LANG_SET value is "1".
 */
class LangSetFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs ->
            val v = prefs[Keys.LANG_SET]
            // A missing key gives null, which yields false. Any other string, such as "true" or
            // "0", also yields false.
            collector.emit(v == "1")
        }
    }
}
