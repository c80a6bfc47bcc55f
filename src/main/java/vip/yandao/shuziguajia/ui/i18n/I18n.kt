package vip.yandao.shuziguajia.ui.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * 当前语言通过 Compose CompositionLocal 穿透，默认 zh-CN。
 */
val LocalI18n: ProvidableCompositionLocal<I18n> = compositionLocalOf { I18n("zh-CN") }
