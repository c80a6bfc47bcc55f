/*
 * Removes five playback-related keys from a MutablePreferences. When this runs inside one
 * DataStore edit, all the removals are committed together.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

/** 删除本地的进度、速度、偏移和字幕漂移记录键 */
internal fun wipeLocalDataEdit(p: MutablePreferences) {
    // Removing a key that is absent has no effect, so running the wipe again does nothing more.
    p.remove(Keys.PROGRESS)
    p.remove(Keys.PREF_SPEED)
    p.remove(Keys.PREF_SUB_OFFSET)
    p.remove(Keys.PREF_AUDIO_OFFSET)
    p.remove(Keys.SUB_DRIFT)
}
