/*
 * Stores the given capture acoustic profile string as it is, replacing any earlier value.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.saveCaptureAcousticProfile(profile: String) { this[Keys.CAP_ACOUSTIC_PROFILE] = profile }
