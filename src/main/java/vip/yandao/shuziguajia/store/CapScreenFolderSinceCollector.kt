/*
 * Emits the CAP_SCREEN_FOLDER_SINCE value for each Preferences snapshot, substituting 0L when the
 * key is absent, so downstream gets a non-null Long.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal class CapScreenFolderSinceCollector(private val collector: FlowCollector<Long>) :
        FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            collector.emit(value[Keys.CAP_SCREEN_FOLDER_SINCE] ?: 0L)
        }
    }
