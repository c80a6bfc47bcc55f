package vip.yandao.shuziguajia.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import vip.yandao.shuziguajia.ui.i18n.I18n

/** One card of [FeatureCarousel]: draws ANDROID_FEATURE_CARDS[index] and carries out its action. */
@Composable
fun LazyItemScope.FeatureCardItem(
    index: Int,
    nav: NavHostController,
    onTab: (Int) -> Unit,
    onWechatHint: () -> Unit,
    i18n: I18n,
) {
    val card = ANDROID_FEATURE_CARDS[index]
    Card(Modifier.width(200.dp).clickable {
        when (val a = card.action) {
            is FeatureAction.Nav -> nav.navigate(a.route)
            is FeatureAction.Tab -> onTab(a.index)
            FeatureAction.WechatHint -> onWechatHint()
        }
    }) {
        Column(Modifier.padding(14.dp)) {
            Icon(card.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Text(i18n.t(card.titleKey), style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(i18n.t(card.descKey), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
