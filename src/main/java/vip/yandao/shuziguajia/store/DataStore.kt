package vip.yandao.shuziguajia.store

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore, shared by SettingsStore and its helper files. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
