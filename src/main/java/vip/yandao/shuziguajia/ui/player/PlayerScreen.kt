package vip.yandao.shuziguajia.ui.player

import android.app.Activity
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.ui.Vms

// Player screen: the full-screen video surface, the auto-hiding controls, the
// resume prompt, the error panel and the bottom sheets for engine, audio,
// subtitle, speed, quality and rescue options.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    nav: NavHostController,
    kind: String,
    assetId: Long,
    title: String,
    rawUrl: String,
    fileToken: String?,
) {
    // The cast throws ClassCastException unless the application object is a DataOsApp; the
    // view-model factory needs it.
    val app = LocalContext.current.applicationContext as DataOsApp
    val vm: PlayerViewModel = viewModel(factory = Vms.factory(app))
    // The context may not be an Activity, so every orientation and brightness change below is a
    // no-op when this is null.
    val activity = LocalContext.current as? Activity
    val state by vm.state.collectAsState()
    var controlsVisible by remember { mutableStateOf(true) }
    var sheet by remember { mutableStateOf<String?>(null) }
    // -1 is the window value for no brightness override, so the system brightness applies until
    // the user drags the quality slider.
    var brightness by remember { mutableStateOf(-1f) }

    // Keyed on Unit, so the source opens once when the screen enters composition; later changes to
    // these parameters do not reopen it.
    LaunchedEffect(Unit) { vm.open(kind, assetId, title, rawUrl, fileToken) }
    // Both keys restart the timer: showing the controls or resuming starts a fresh 4 s countdown,
    // and pausing cancels it, so controls never auto-hide while paused.
    LaunchedEffect(controlsVisible, state.playing) {
        if (controlsVisible && state.playing) { delay(4000); controlsVisible = false }
    }
    // Back closes an open sheet first and only leaves the screen when no sheet is showing.
    BackHandler(enabled = true) {
        if (sheet != null) {
            sheet = null
            controlsVisible = true
        } else {
            // Orientation is released before popping so the previous screen is not left locked to
            // landscape or portrait.
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            nav.popBackStack()
        }
    }
    // Covers every other way of leaving the screen, such as system navigation, so the orientation
    // lock never outlives the player.
    DisposableEffect(Unit) {
        onDispose { activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // ExoPlayer video plane — controller off, we draw all custom UI
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    // The player can still be null when the view is created; the update block
                    // reassigns it on each recomposition, so it is attached once the view model
                    // has one.
                    vm.player?.let { player = it }
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            update = { it.player = vm.player },
        )
        // tap area toggles the controls and closes the sheet
        Box(Modifier.fillMaxSize().clickable { controlsVisible = !controlsVisible; sheet = null })
        // buffering spinner
        if (state.buffering) CircularProgressIndicator(Modifier.align(Alignment.Center).size(56.dp), color = Color.White)
        // no-audio banner (not shown on the L2 route)
        if (state.noAudioDetected && state.ready && state.engineRoute != "L2")
            // Shown only once the source is ready, so a source that is still loading is not
            // reported as silent.
            Surface(Modifier.align(Alignment.TopCenter).padding(top = 56.dp),
                shape = RoundedCornerShape(8.dp), color = Color(0xAAFF6D00)) {
                Text("", color = Color(0xFFFFD54F), fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
            }
        // probe banner — the file reports no audio stream
        if (state.probeAudioMissing == true)
            // probeAudioMissing is nullable; null (probe not finished or unknown) hides the banner
            // just like false.
            Surface(Modifier.align(Alignment.TopCenter).padding(top = 100.dp), shape = RoundedCornerShape(8.dp),
                color = Color(0xAAE65100)) {
                Text("", color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
            }
        // special audio codec hint (L0 route only)
        if (state.specialAudioCodecs.isNotEmpty() && state.engineRoute == "L0")
            // Moves down to 140 dp when the probe banner occupies the 100 dp slot, so the two
            // banners do not overlap.
            Surface(Modifier.align(Alignment.TopCenter).padding(top = if (state.probeAudioMissing == true) 140.dp else 100.dp),
                shape = RoundedCornerShape(10.dp), color = Color(0xCC7B1FA2)) {
                Text("", color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
            }
        // engine route badge — tap opens the engine switcher sheet
        Surface(Modifier.align(Alignment.TopEnd).padding(top = 36.dp, end = 12.dp),
            shape = RoundedCornerShape(8.dp), color = Color(0x99000000)) {
            // Any route other than L2 or L3, including an unknown value, is labelled as L0.
            Text(when (state.engineRoute) {
                "L2" -> "L2 · 电脑兼容流"
                "L3" -> "L3 · 兼容副本"
                else -> "L0 · 直连"
            }, color = if (state.engineRoute == "L0") Color(0xFFA5D6A7) else Color(0xFFFFE082), fontSize = 11.sp,
               modifier = Modifier.clickable { sheet = "engine" }.padding(horizontal = 10.dp, vertical = 5.dp))
        }
        // resume prompt
        state.resumePromptMs?.let { resume ->
            Surface(Modifier.align(Alignment.Center).padding(horizontal = 24.dp), shape = RoundedCornerShape(12.dp),
                color = Color(0xCC1F1F1F)) {
                Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("从上次位置继续？", color = Color.White, fontSize = 15.sp)
                    Text(fmtMs(resume), color = Color(0xFF9BE49B), fontSize = 22.sp,
                        modifier = Modifier.padding(vertical = 6.dp))
                    Row { Text("从头播", color = Color(0xFFB39DDB), fontSize = 14.sp,
                        modifier = Modifier.clickable { vm.dismissResume() }.padding(8.dp))
                        Spacer(Modifier.width(16.dp))
                        Text("继续播放", color = Color(0xFF80CBC4), fontSize = 14.sp,
                        modifier = Modifier.clickable { vm.resumeFromPrompt() }.padding(8.dp)) }
                }
            }
        }
        // error + PC-offline style
        state.error?.let { error ->
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                // When the PC is offline this fixed message replaces the error text, but the retry
                // and engine actions stay the same.
                Text(if (state.pcOffline) "📴 无法连接到电脑" else "⚠ $error",
                    color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 24.dp))
                Spacer(Modifier.height(12.dp))
                Row { Text("重试", color = Color(0xFF80CBC4), fontSize = 14.sp,
                    modifier = Modifier.clickable { vm.clearError() }.padding(8.dp))
                    Spacer(Modifier.width(16.dp))
                    Text("播放引擎 · 电脑转换", color = Color(0xFFFFE082), fontSize = 14.sp,
                    modifier = Modifier.clickable { sheet = "engine" }.padding(8.dp)) }
            }
        }
        // bottom control panel: title, position slider, transport controls, option chips
        AnimatedVisibility(controlsVisible, enter = fadeIn(), exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter)) {
            Column(Modifier.fillMaxWidth().background(Color(0x88000000)).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(state.source?.title ?: title, color = Color.White, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // slider
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(fmtMs(state.positionMs), color = Color.White, fontSize = 12.sp)
                    // The slider works in a 0..1 fraction; a zero duration gives 0 to avoid
                    // dividing by zero. Example: 30 000 ms of 120 000 ms gives 0.25.
                    val sliderV = if (state.durationMs > 0) (state.positionMs.toFloat() / state.durationMs) else 0f
                    // Converts the fraction back to milliseconds: 0.25 × 120 000 = 30 000 ms. A
                    // seek is issued on every drag step, not only on release.
                    Slider(value = sliderV, onValueChange = { vm.seekTo((it * state.durationMs).toLong()) },
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color(0x66FFFFFF)))
                    Text(fmtMs(state.durationMs), color = Color.White, fontSize = 12.sp)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center) {
                    // Seek steps are in milliseconds, so -10 000 and +10 000 are ten seconds each.
                    IconButton({ vm.seekBy(-10_000) }) { Text("-10s", color = Color.White, fontSize = 12.sp) }
                    Spacer(Modifier.width(12.dp))
                    // center play/pause
                    Box(Modifier.size(56.dp).background(Color.White, RoundedCornerShape(28.dp)).clickable { vm.togglePlayPause() },
                        contentAlignment = Alignment.Center) {
                        Icon(if (state.playing) Icons.Default.Pause else Icons.Default.PlayArrow, null,
                            tint = Color.Black, modifier = Modifier.size(36.dp))
                    }
                    Spacer(Modifier.width(12.dp))
                    IconButton({ vm.seekBy(10_000) }) { Text("+10s", color = Color.White, fontSize = 12.sp) }
                }
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                AssistChip({ sheet = "speed" }, { Text("", fontSize = 12.sp) })
                AssistChip({ sheet = "subtitle" }, { Text("", fontSize = 12.sp) })
                AssistChip({ sheet = "audio" }, { Text("", fontSize = 12.sp) })
                AssistChip({ sheet = "quality" }, { Text("", fontSize = 12.sp) })
                AssistChip({ sheet = "rescue" }, { Text("", fontSize = 12.sp) },
                    leadingIcon = { Text("", fontSize = 12.sp) })
                        Spacer(Modifier.weight(1f))
                        // Only SENSOR_LANDSCAPE flips to portrait; any other value, including the
                        // initial unspecified one, switches to landscape.
                        IconButton({ activity?.requestedOrientation =
                            if (activity?.requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                                android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }) {
                            Text("", color = Color.White, fontSize = 12.sp)
                        }
                }
            }
        }
        // back button
        IconButton({
            // Same exit path as the back handler: release orientation, then pop.
            activity?.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            nav.popBackStack()
        }, modifier = Modifier.align(Alignment.TopStart).padding(top = 32.dp)) { Text("", color = Color.White, fontSize = 18.sp) }
    }
    // management sheet (mutually exclusive — one root, one conditional)
    if (sheet != null) {
        ModalBottomSheet(onDismissRequest = { sheet = null }) {
            LazyColumn(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // An unrecognised key shows an empty sheet apart from the trailing spacer.
                when (sheet) {
                "subtitle" -> {
                    item { Text("字幕", color = Color.White, fontSize = 16.sp) }
                    // The no-subtitles hint appears only when both embedded and external lists are
                    // empty.
                    if (state.textTracks.isEmpty() && state.externalSubs.isEmpty()) {
                        item { Text("暂无内嵌字幕（该文件可能无字幕）", color = Color(0xFFB0BEC5), fontSize = 13.sp) }
                    }
                    // Embedded tracks are selected by id, while external entries below are loaded
                    // as whole files.
                    items(state.textTracks) { t ->
                        Text("${t.label}" + (t.language?.let { " · $it" } ?: "") + if (t.selected) "   ✓" else "",
                            color = if (t.selected) Color(0xFF4FC3F7) else Color.White, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.selectTextTrack(t.id) }.padding(vertical = 12.dp))
                    }
                    items(state.externalSubs) { sub ->
                        Text("📄 ${sub.filename}" + (sub.language?.let { " · $it" } ?: ""), color = Color(0xFFFFD166), fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().clickable { vm.loadExternalSubtitle(sub) }.padding(vertical = 12.dp))
                    }
                    item {
                        Text("关闭字幕", color = Color.White, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.disableSubtitles() }.padding(vertical = 12.dp))
                    }
                    item { Text("当前引擎：${state.engineRoute}", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                    item {
                        // The L2 entry is ticked when already on L2, but tapping it still asks the
                        // view model to switch.
                        val onPc = state.engineRoute == "L2"
                        Text("播放引擎 · 电脑转换" + if (onPc) "   ✓" else "",
                            color = if (onPc) Color(0xFF4FC3F7) else Color(0xFFFFE082), fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.switchEngine("L2") }.padding(vertical = 12.dp))
                    }
                    item { Text("内嵌字幕由 PC 服务端提取封装为 MP4；托盘轨不一致请点「播放引擎 · 电脑转换」", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                    item {
                        Text("查找外挂字幕 · ${state.externalSubs.size}", color = Color.White, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.searchExternalSubs() }.padding(vertical = 12.dp))
                    }
                }
                "engine" -> {
                    item { Text("播放引擎", color = Color.White, fontSize = 16.sp) }
                    item {
                        Column {
                            Text("当前：${state.engineRoute}", color = Color(0xFFB0BEC5), fontSize = 12.sp)
                            Text("默认引擎不动归档原片（倍速保变调）；兼容副本与电脑转换件是转码品", color = Color(0xFFB0BEC5), fontSize = 12.sp)
                            if (state.engineRoute != "L2")
                                Text("播放引擎 · 电脑转换", color = Color(0xFFFFE082), fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable { vm.switchEngine("L2") }.padding(vertical = 12.dp))
                        }
                    }
                    // available copies of this asset
                    if (state.versions.isNotEmpty()) {
                        item { Text("版本", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                        items(state.versions) { v ->
                            val sel = v.selected == true
                            Text("${v.label}" + if (sel) "   ✓" else "",
                                color = if (sel) Color(0xFF4FC3F7) else Color.White,
                                fontSize = 14.sp,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { vm.selectVersion(v) }
                                    .padding(vertical = 12.dp))
                        }
                    } else if (state.l3Status == "done") {
                        item { Text("兼容副本 · 已转码（无版本列表，旧服务端）", color = Color(0xFF4FC3F7), fontSize = 14.sp) }
                    }
                    // True exactly when neither branch above showed anything.
                    if (state.l3Status != "done" && state.versions.isEmpty()) {
                        item { Text("📼 归档原片 · 唯一来源", color = Color(0xFFB0BEC5), fontSize = 14.sp) }
                    }
                }
                "rescue" -> {
                    item { Text("问题预判 · 救援", color = Color.White, fontSize = 16.sp) }
                    item {
                        // Any status other than done, including a check that has never run, reads
                        // as in progress; tapping always starts a new run.
                        Text(if (state.rescueStatus == "done") "重新检测" else "检测中…", color = Color(0xFFB0BEC5), fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.runRescue() }.padding(vertical = 8.dp))
                    }
                    if (state.rescueStatus == "done") {
                        item {
                            Column {
                                // Prints an empty verdict when no rescue result is present.
                                Text("${state.rescue?.overallVerdict ?: ""}", color = Color(0xFFFFD166), fontSize = 16.sp)
                                state.rescue?.let { r ->
                                    Text("${r.videoCodec ?: "视频"} ${r.width ?: "?"}×${r.height ?: "?"} | ${r.fps ?: "?"}fps | ${r.audioOriginalCodec ?: "−"} | ${r.container ?: "?"}",
                                        color = Color(0xFF9E9E9E), fontSize = 11.sp)
                                }
                            }
                        }
                        if (state.rescueProblems.isNotEmpty()) {
                            item { Text("问题 ${state.rescueProblems.size} 项", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                            items(state.rescueProblems) { p ->
                                Text("• $p", color = Color.White, fontSize = 13.sp)
                            }
                        }
                        // path suggestions
                        if (state.rescueSuggestions != null) {
                            item {
                                state.rescueSuggestions?.let { s ->
                                    Column {
                                        Text("建议：画面 ${s.video}；声音 ${s.audio}", color = Color(0xFF80CBC4), fontSize = 12.sp)
                                        Text("外挂字幕：${if (s.externalSubtitleEligible) "可查找" else "当前时间点无唯一外挂候选"}  ·  外挂档案：${if (s.externalAudioEligible) "可查找" else "当前时间点无唯一外挂候选"}",
                                            color = Color(0xFF9E9E9E), fontSize = 11.sp)
                                        if (state.engineRoute != "L2")
                                            Text("播放引擎 · 电脑转换", color = Color(0xFFFFE082), fontSize = 14.sp,
                                                modifier = Modifier.fillMaxWidth().clickable { vm.switchEngine("L2") }.padding(vertical = 12.dp))
                                    }
                                }
                            }
                        }
                    }
                    item { Text("未识别/缺失维度显示「未确认」，不显示为好/坏", color = Color(0xFF9E9E9E), fontSize = 10.sp) }
                    item {
                        // Tapping here starts a check only when no completed result exists yet.
                        Text("单位/匹配受媒体格式与 PC 上传能力影响（对照 preflight 门槛）", color = Color(0xFF9E9E9E), fontSize = 10.sp,
                            modifier = Modifier.clickable { if (state.rescueStatus != "done") vm.runRescue() })
                    }
                }
                "audio" -> {
                    item { Text("音轨", color = Color.White, fontSize = 16.sp) }
                    // PC track list on the L2 route
                    if (state.engineRoute == "L2" && state.pcAudioTracks.isNotEmpty()) {
                        item { Text("电脑音轨", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                        items(state.pcAudioTracks) { t ->
                            val sel = state.pcSelectedAudioId == t.trackId
                            Text("${t.displayName}" + (t.language?.let { " · $it" } ?: "") + if (sel) "   ✓" else "",
                                color = if (sel) Color(0xFF4FC3F7) else Color.White, fontSize = 14.sp,
                                modifier = Modifier.fillMaxWidth().clickable { vm.selectPcAudioTrack(t.trackId) }.padding(vertical = 12.dp))
                        }
                    } else {
                        // otherwise the player's own audio tracks
                        items(state.audioTracks) { t ->
                            Text("${t.label}" + (t.language?.let { " · $it" } ?: "") + if (t.selected) "   ✓" else "",
                                color = if (t.selected) Color(0xFF4FC3F7) else Color.White, fontSize = 14.sp,
                                modifier = Modifier.fillMaxWidth().clickable { vm.selectAudioTrack(t.id) }.padding(vertical = 12.dp))
                        }
                        // The fallback line appears only when the player reports no audio tracks
                        // at all.
                        if (state.audioTracks.isEmpty()) item { Text("默认音轨（静音源/未加载）", color = Color(0xFFB0BEC5), fontSize = 13.sp) }
                    }
                    state.probe?.let { probe ->
                        item { Text(probe.toString(), color = Color(0xFF9E9E9E), fontSize = 11.sp) }
                    }
                    item { Text(if (state.noAudioDetected) "未检测到声音" else "声音正常", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                    item {
                        Text("重新检测声音", color = Color.White, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.recheckAudio() }.padding(vertical = 12.dp))
                    }
                    // routing explainer + preference line
                    item { Text("默认=动态扬声器/外放/插件通道，通吃媒体与通话、语音友好；移动声场（头跟随）请用 PC 剩余 MC 流。多声道仅作游戏/电影模式后续提示。",
                        color = Color(0xFFB0BEC5), fontSize = 11.sp) }
                    item {
                        if (state.engineRoute != "L2")
                            Text("播放引擎 · 电脑转换", color = Color(0xFFFFE082), fontSize = 14.sp,
                                modifier = Modifier.fillMaxWidth().clickable { vm.switchEngine("L2") }.padding(vertical = 12.dp))
                    }
                }
                "speed" -> {
                    item { Text("倍速", color = Color.White, fontSize = 16.sp) }
                    item {
                        Column {
                            // The tick uses exact float equality, so a speed set to any value not
                            // in this list shows no tick.
                            listOf(0.5f to "0.5×", 0.75f to "0.75×", 1.0f to "1.0×", 1.25f to "1.25×", 1.5f to "1.5×", 2.0f to "2.0×").forEach { (v, label) ->
                                Text(label + if (state.speed == v) "   ✓" else "", color = if (state.speed == v) Color(0xFF4FC3F7) else Color.White,
                                    fontSize = 14.sp, fontWeight = if (state.speed == v) FontWeight.Bold else FontWeight.Normal,
                                    modifier = Modifier.fillMaxWidth().clickable { vm.setSpeed(v) }.padding(vertical = 12.dp))
                            }
                        }
                    }
                }
                "quality" -> {
                    item { Text("画质", color = Color.White, fontSize = 16.sp) }
                    // screen brightness of the hosting window
                    item {
                        // The -1 start value is shown as 0 by coerceIn. Reassigning the attributes
                        // object is what applies the new brightness to the window; it affects only
                        // this window.
                        Slider(value = brightness.coerceIn(0f, 1f), onValueChange = { v ->
                            brightness = v
                            activity?.window?.let { w -> w.attributes = w.attributes.apply { screenBrightness = v } }
                        })
                    }
                }
                else -> {}
            }
            // Trailing space keeps every sheet at least 600 dp tall, however short its list is.
            item { Spacer(Modifier.height(600.dp)) }
            }
        }
    }
}
