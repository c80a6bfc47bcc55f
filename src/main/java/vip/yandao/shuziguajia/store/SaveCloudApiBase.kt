/*
 * Saves the cloud base URL with surrounding whitespace trimmed first, then every trailing slash.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.saveCloudApiBase(url: String) { this[Keys.CLOUD_URL] = url.trim().trimEnd('/') }
