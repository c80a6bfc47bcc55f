/*
 * Writes the given ID under the device-ID key, overwriting any value already stored.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.ensureDeviceId(id: String) { this[Keys.DEVICE_ID] = id }
