/*
 * Stores the capture audio mode and retention days, converting the days to Long because the
 * retention key holds a Long.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.saveCapturePrefs(audioMode: String, retentionDays: Int) {
    this[Keys.CAP_AUDIO_MODE] = audioMode; this[Keys.CAP_RETENTION] = retentionDays.toLong()
}
