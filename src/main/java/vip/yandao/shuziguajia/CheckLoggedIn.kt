/*
 * Suspends until the stored account emits once, then returns its logged-in flag.
 */
package vip.yandao.shuziguajia

import kotlinx.coroutines.flow.first

internal suspend fun checkLoggedIn(app: DataOsApp): Boolean = app.settings.account.first().isLoggedIn
