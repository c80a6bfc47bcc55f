/*
 * Maps each preferences snapshot to the CAP_SCREEN_FOLDER value, emitting an empty string whenever
 * the key is absent.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Flow<Preferences>.capScreenFolder: Flow<String>
        get() = map { it[SettingsStore.Keys.CAP_SCREEN_FOLDER] ?: "" }
