package vip.yandao.shuziguajia.ui.files

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.navigation.NavHostController
import vip.yandao.shuziguajia.ui.i18n.I18n
import vip.yandao.shuziguajia.ui.playerRoute

/**
 * Opens a local item from the Files tab: audio and video ("local") go to the player, everything
 * else to the system viewer. [path] is the item's content URI.
 */
internal fun openMediaItem(
    context: Context,
    controller: NavHostController,
    i18n: I18n,
    mediaType: String,
    title: String,
    path: String,
) {
    val uri = Uri.parse(path)
    val mime = context.contentResolver.getType(uri).orEmpty()
    if (mediaType == "local" && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(0L)
        controller.navigate(playerRoute("local", id, title, path))
        return
    }
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime.ifEmpty { "*/*" })
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // No app for the type: nothing opens, as LocalMedia.openWithSystem does.
    runCatching { context.startActivity(intent) }
}
