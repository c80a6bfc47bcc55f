/*
 * Stores the capture self-test JSON string without parsing it, replacing any earlier result.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.saveCaptureSelftest(json: String) { this[Keys.CAP_SELFTEST] = json }
