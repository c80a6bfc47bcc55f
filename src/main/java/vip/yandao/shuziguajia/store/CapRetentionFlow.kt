/*
 * Reads the capture retention value, which is stored as a Long, and emits it as an Int for each
 * preferences snapshot.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

/** Capture retention setting. Default 7. */
class CapRetentionFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Long.toInt keeps only the low 32 bits, so a stored value outside the Int range wraps
        // around.
        upstream.collect { prefs -> collector.emit((prefs[Keys.CAP_RETENTION] ?: 7L).toInt()) }
    }
}
