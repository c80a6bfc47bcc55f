/*
 * Unpacks the player route arguments, URL-decodes the text fields and passes them to PlayerScreen.
 */
package vip.yandao.shuziguajia

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.ui.player.PlayerScreen

class PlayerDestination(private val nav: NavHostController) {
    @Composable operator fun AnimatedContentScope.invoke(e: NavBackStackEntry) {
        // If the entry has no arguments bundle, nothing is composed.
        val args = e.arguments ?: return
        val kind = args.getString("kind") ?: "url"
        // Bundle.getLong gives 0 when "id" is absent.
        val id = args.getLong("id")
        // Uri.decode returns null for a missing value, so the fixed fallback title is used.
        val title = Uri.decode(args.getString("title")) ?: "播放"
        val url = Uri.decode(args.getString("url")) ?: ""
        // An empty or missing token becomes null before decoding.
        val token = args.getString("token")?.ifEmpty { null }?.let { Uri.decode(it) }
        PlayerScreen(nav, kind, id, title, url, token)
    }
}
