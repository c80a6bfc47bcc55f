/*
 * Sets the teen-mode flag to false rather than removing its key.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.disableTeenMode() { this[Keys.TEEN_MODE] = false }
