/*
 * Lists the feature cards for the home screen and shows them in a Compose carousel with a timed
 * auto-advance, a row of page dots and a hint dialog. Each card pairs an id, an icon, a title key,
 * a description key and an action, which is a navigation route, a tab index or the WeChat hint.
 * One LazyListState drives the timer effect, the scrolling row and the dots together. A boolean
 * state flag is raised through a callback passed to each card item, and it opens the dialog.
 */
package vip.yandao.shuziguajia.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

/** The Android-applicable feature cards. */
val ANDROID_FEATURE_CARDS: List<FeatureCard> = listOf(
    FeatureCard("f01", Icons.Filled.Search, "feat_c01", "feat_c01d", FeatureAction.Nav("search")),
    FeatureCard("f02", Icons.Filled.PhotoLibrary, "feat_c02", "feat_c02d", FeatureAction.Tab(1)),
    FeatureCard("f13", Icons.Filled.PlayCircle, "feat_c13", "feat_c13d", FeatureAction.Tab(1)),
    FeatureCard("f21", Icons.Filled.Mic, "feat_c21", "feat_c21d", FeatureAction.Nav("quickrecord")),
    FeatureCard("f25", Icons.Filled.Chat, "feat_c25", "feat_c25d", FeatureAction.WechatHint),
    FeatureCard("f26", Icons.Filled.Save, "feat_c26", "feat_c26d", FeatureAction.Nav("backup")),
    FeatureCard("f27", Icons.Filled.TaskAlt, "feat_c27", "feat_c27d", FeatureAction.Nav("tasks")),
    FeatureCard("f29", Icons.Filled.Videocam, "feat_c29", "feat_c29d", FeatureAction.Nav("capture?autostart=0")),
    FeatureCard("f30", Icons.Filled.Shield, "feat_c30", "feat_c30d", FeatureAction.Nav("capture?autostart=0")),
    FeatureCard("f31", Icons.Filled.Send, "feat_c31", "feat_c31d", FeatureAction.Nav("send")),
    FeatureCard("f32", Icons.Filled.Computer, "feat_c32", "feat_c32d", FeatureAction.Nav("pair")),
)

/**
 * Auto-scrolling feature carousel:
 *  - cards scroll one at a time,
 *  - a 5s timer advances to the next card,
 *  - a manual swipe pauses auto-advance for 5s then resumes,
 *  - tapping a card navigates / opens its hint.
 */
@Composable
fun FeatureCarousel(nav: NavHostController, onTab: (Int) -> Unit) {
    // Translator for this composition; every visible string is looked up by key through t.t,
    // including the card keys in the list above.
    val t = LocalI18n.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // True only while the user's finger is dragging the row; programmatic animateScrollToItem
    // calls do not set it.
    val dragging by listState.interactionSource.collectIsDraggedAsState()
    // Uses remember rather than rememberSaveable, so an open dialog is not restored after a
    // configuration change.
    var showWechatHint by remember { mutableStateOf(false) }

    // 5s auto-advance: paused while the user is dragging, resumes after.
    LaunchedEffect(dragging) {
        if (!dragging) {
            while (true) {
                delay(5000)
                // Reading the delegated state here gets its current value, which guards against a
                // tick that lands just as a drag begins.
                if (!dragging) {
                    // Each tick moves one past the current leftmost card; once the row can scroll
                    // no further, it wraps back to the first card.
                    val next = if (listState.canScrollForward) listState.firstVisibleItemIndex + 1 else 0
                    // Launched in the composable's scope rather than awaited in the loop, so the
                    // animation does not lengthen the 5s interval and a restart of the effect does
                    // not cancel a scroll in progress.
                    scope.launch { listState.animateScrollToItem(next) }
                }
            }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t.t("feat_title"), style = MaterialTheme.typography.titleMedium)
                Text(t.t("feat_sub"), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        LazyRow(state = listState, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are addressed by index; each item receives its index, the nav controller, the
            // tab callback, a lambda that raises the hint flag, and the translator.
            items(ANDROID_FEATURE_CARDS.size) { i ->
                FeatureCardItem(i, nav, onTab, { showWechatHint = true }, t)
            }
        }
        // Page-dot indicator
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center) {
            // Reading firstVisibleItemIndex during composition recomposes the dots whenever the
            // row scrolls, and it highlights the dot of the leftmost visible card.
            val cur = listState.firstVisibleItemIndex
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in ANDROID_FEATURE_CARDS.indices) {
                    Spacer(
                        Modifier.size(7.dp).background(
                            if (i == cur) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant, CircleShape
                        )
                    )
                }
            }
        }
    }

    // Sits outside the Column, so the dialog overlays the screen instead of taking space in the
    // layout; dismissing it and pressing OK both clear the flag.
    if (showWechatHint) {
        AlertDialog(
            onDismissRequest = { showWechatHint = false },
            title = { Text(t.t("feat_c25")) },
            text = { Text(t.t("feat_wechat_steps")) },
            confirmButton = { TextButton(onClick = { showWechatHint = false }) { Text(t.t("feat_ok")) } },
        )
    }
}
