/*
 * Closed set of the three actions a home FeatureCard can carry.
 */
package vip.yandao.shuziguajia.ui.home

sealed class FeatureAction {
    data class Nav(val route: String) : FeatureAction()
    data class Tab(val index: Int) : FeatureAction()
    data object WechatHint : FeatureAction()
}
