/*
 * Saves or clears the call and screen capture folder URIs, and a null argument removes that
 * folder's key.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.MutablePreferences
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal fun MutablePreferences.saveCaptureFolders(callFolderUri: String?, screenFolderUri: String?) {
    if (callFolderUri != null) this[Keys.CAP_CALL_FOLDER] = callFolderUri else remove(Keys.CAP_CALL_FOLDER)
    if (screenFolderUri != null) {
        this[Keys.CAP_SCREEN_FOLDER] = screenFolderUri
        // The since-timestamp is reset on every non-null screen-folder save and is removed
        // together with the folder.
        this[Keys.CAP_SCREEN_FOLDER_SINCE] = System.currentTimeMillis()
    } else {
        remove(Keys.CAP_SCREEN_FOLDER); remove(Keys.CAP_SCREEN_FOLDER_SINCE)
    }
}
