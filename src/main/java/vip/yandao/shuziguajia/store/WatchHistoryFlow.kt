/*
 * Decodes the stored watch history string into a list for each preferences snapshot. The parsing
 * is left to the SettingsStore passed in, so this flow needs that store as well as the upstream.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

/**
 * Watch history decoded from the stored WATCH_HISTORY value.
 */
class WatchHistoryFlow(
    private val upstream: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<List<WatchHistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<WatchHistoryEntry>>) {
        // The raw value goes to decodeHistory unchanged, so a missing key reaches it as null.
        upstream.collect { prefs ->
            collector.emit(store.decodeHistory(prefs[Keys.WATCH_HISTORY]))
        }
    }
}
