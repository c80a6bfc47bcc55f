package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

/**
 * Stored cloud URL, or the built-in default when none is set.
 */
class CloudUrlFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Emits once for every upstream Preferences emission, even if the URL is unchanged; a
        // missing key falls back to the default URL.
        upstream.collect { prefs ->
            collector.emit(prefs[Keys.CLOUD_URL] ?: "https://cloud.example/api")
        }
    }
}
