/*
 * Exposes the CAP_SCREEN_FOLDER_SINCE value as a Flow of Long; each collect call collects upstream
 * through a new CapScreenFolderSinceCollector.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CapScreenFolderSinceFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
        override suspend fun collect(collector: FlowCollector<Long>) {
            upstream.collect(CapScreenFolderSinceCollector(collector))
        }
    }
