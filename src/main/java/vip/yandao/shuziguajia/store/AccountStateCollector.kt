/*
 * Maps each Preferences snapshot to an AccountState built from the five account keys and forwards
 * it downstream; keys never stored arrive as null, since no defaults are applied.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vip.yandao.shuziguajia.store.SettingsStore.Keys

internal class AccountStateCollector(private val collector: FlowCollector<AccountState>) :
        FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // Arguments are positional, so their order must match the AccountState constructor.
            collector.emit(
                    AccountState(
                            value[Keys.ACC_TOKEN],
                            value[Keys.ACC_REFRESH],
                            value[Keys.ACC_ACCOUNT],
                            value[Keys.ACC_NICKNAME],
                            value[Keys.ACC_ID]
                    )
            )
        }
    }
