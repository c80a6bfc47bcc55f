package vip.yandao.shuziguajia.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 首页功能卡片。
 *
 * - [regId]：卡片标识。
 * - [action]：FeatureAction 用 sealed class 配合 `when` 做穷尽处理（编译期保证不漏分支）。
 *
 * 这里只存文字的 key，由展示层查表。
 */
data class FeatureCard(
    val regId: String,
    val icon: ImageVector,
    val titleKey: String,   // i18n key
    val descKey: String,
    val action: FeatureAction,
)
