package vip.yandao.shuziguajia.ui

import android.net.Uri

/**
 * 构造播放页路由。
 */
fun playerRoute(
    kind: String,
    id: Long,
    title: String,
    url: String,
    token: String = "",
) =
    "player?kind=$kind&id=$id&title=${Uri.encode(title)}&url=${Uri.encode(url)}&token=${Uri.encode(token)}"
