/*
 * Exposes the language setting as a Flow of strings by collecting upstream through a new
 * LanguageCollector per collect call.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageFlow(private val upstream: Flow<Preferences>) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            upstream.collect(LanguageCollector(collector))
        }
    }
