/*
 * Maps each preferences snapshot to the CAP_SELFTEST value, emitting an empty string whenever the
 * key is absent.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Flow<Preferences>.capSelftest: Flow<String>
        get() = map { it[SettingsStore.Keys.CAP_SELFTEST] ?: "" }
