/*
 * Exposes the acoustic profile as a Flow of strings; each collect call starts its own upstream
 * collection, wrapped in AcousticProfileCollector.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AcousticProfileFlow(private val upstream: Flow<Preferences>) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            upstream.collect(AcousticProfileCollector(collector))
        }
    }
