/*
 * Reads the language tag from each Preferences snapshot and forwards it, defaulting to "zh-CN"
 * when no language has been saved yet.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal class LanguageCollector(private val collector: FlowCollector<String>) :
        FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[Keys.LANG] ?: "zh-CN")
        }
    }
