/*
 * Turns each preferences snapshot from the upstream flow into a PairingState built from four
 * stored keys.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Only deviceId falls back to an empty string; the token, PC URL and PC name come through as null
 * when unset.
 */
internal val Flow<Preferences>.pairingState: Flow<PairingState>
    get() = map { prefs ->
        PairingState(
            deviceId = prefs[SettingsStore.Keys.DEVICE_ID] ?: "",
            deviceToken = prefs[SettingsStore.Keys.DEVICE_TOKEN],
            pcUrl = prefs[SettingsStore.Keys.PC_URL],
            pcName = prefs[SettingsStore.Keys.PC_NAME],
        )
    }
