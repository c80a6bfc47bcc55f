/*
 * Wraps a Preferences flow so that each collect call collects upstream and converts every snapshot
 * into an AccountState through AccountStateCollector.
 */
package vip.yandao.shuziguajia.store

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateFlow(private val upstream: Flow<Preferences>) : Flow<AccountState> {
        override suspend fun collect(collector: FlowCollector<AccountState>) {
            upstream.collect(AccountStateCollector(collector))
        }
    }
