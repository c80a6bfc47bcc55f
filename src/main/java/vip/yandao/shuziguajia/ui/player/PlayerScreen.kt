/*
 * Shows a full-screen video player: a media3 PlayerView draws the frames of the player held by
 * PlayerViewModel, and Compose layers on top draw banners, an engine badge, resume and error
 * prompts, a fading bottom control panel and one bottom sheet at a time. The screen calls vm.open
 * once on entry, then renders whatever UiState the view model's state flow emits, and it forwards
 * every tap as a call on the view model. Two pieces of local state, the controls flag and the open
 * sheet name, are shared by the tap layer, the auto-hide timer and the back handler. Helpers below
 * draw sheet rows, the subtitle offset and drift inputs and the rescue check list, and format
 * times.
 */
package vip.yandao.shuziguajia.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import java.util.Locale
import kotlin.NoWhenBranchMatchedException
import kotlinx.coroutines.delay
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.RescueProblem
import vip.yandao.shuziguajia.ui.Vms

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
    // The cast throws ClassCastException unless the application object is a DataOsApp; Vms.factory
    // builds the view model from it, so the view model lives as long as the owning back-stack
    // entry.
    val app = LocalContext.current.applicationContext as DataOsApp
    val vm: PlayerViewModel = viewModel(factory = Vms.factory(app))
    // The safe cast gives null when the context is not an Activity; the orientation writes then
    // skip through `?.`, and applyBrightness skips the window update through its null check.
    val activity = LocalContext.current as? Activity
    // The State object is kept as well as the delegated `state`, because several sheet helpers
    // take uiState and read the current UiState themselves.
    val uiState = vm.state.collectAsState()
    val state by uiState
    // The controls flag and the sheet name are kept as MutableState objects, not only as
    // delegates, because handleBack receives these objects and reads and writes them directly.
    val controlsState = remember { mutableStateOf(true) }
    var controlsVisible by controlsState
    // A null sheet name means no sheet is open. Otherwise the name picks a branch of the `when`
    // inside the sheet: "subtitle", "engine", "rescue", "audio", "speed" or "quality". Any other
    // name shows an empty sheet that holds only the bottom spacer.
    val sheetState = remember { mutableStateOf<String?>(null) }
    var sheet by sheetState
    // With no brightness override, the system brightness applies until the user drags the quality
    // slider.
    val brightness = remember { mutableStateOf(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }

    // The Unit key runs open once when the screen enters composition. A recomposition does not
    // call it again, and neither do new arguments while the screen stays composed.
    LaunchedEffect(Unit) { vm.open(kind, assetId, title, rawUrl, fileToken) }
    // The effect restarts whenever either key changes, which cancels any pending delay. Example: a
    // tap shows the controls during playback, and they hide 4 s later; a pause within those 4 s
    // cancels the delay, so the controls stay up until playback resumes.
    LaunchedEffect(controlsVisible, state.playing) {
        if (controlsVisible && state.playing) { delay(4000); controlsVisible = false }
    }
    // Back closes an open sheet first, then brings the controls back, and only leaves the screen
    // (releasing the orientation) when both are done.
    BackHandler(enabled = true) { handleBack(activity, nav, sheetState, controlsState) }
    // ResetOrientationOnDispose(activity) supplies the DisposableEffectResult whose cleanup runs
    // when the screen leaves composition, whichever way it leaves.
    DisposableEffect(Unit) { ResetOrientationOnDispose(activity) }

    // The children of this Box are drawn in order, each on top of the ones before: video,
    // full-screen tap layer, spinner, banners, badge, prompts, control panel and back button.
    // Controls drawn after the tap layer therefore get their own clicks first, and a tap anywhere
    // else toggles the panel.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // ExoPlayer video plane — controller off, we draw all custom UI
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The built-in controller is turned off because the Compose layers below
                    // provide play, seek and the option chips.
                    useController = false
                    layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                    // vm.player can still be null when the view is first created; the `update`
                    // block attaches it later.
                    vm.player?.let { player = it }
                    // The shutter covers the surface until the first frame arrives; black matches
                    // the Box background behind it.
                    setShutterBackgroundColor(android.graphics.Color.BLACK)
                }
            },
            // vm.player is built after open() and is not snapshot state: reading the state here
            // runs this again on each state change, so the view gets the player once it exists.
            update = { if (state.source != null) it.player = vm.player },
        )
        // tap area toggles the controls and closes the sheet
        Box(Modifier.fillMaxSize().clickable { controlsVisible = !controlsVisible; sheet = null })
        // buffering spinner
        if (state.buffering) CircularProgressIndicator(Modifier.align(Alignment.Center).size(56.dp), color = Color.White)
        // no-audio banner (not shown on the L2 route)
        if (state.noAudioDetected && state.ready && state.engineRoute != "L2")
            // The no-audio banner needs both a detected silence and a ready player, so it does not
            // flash up while loading. Its 56 dp top padding places it below the back button.
            Surface(Modifier.align(Alignment.TopCenter).padding(top = 56.dp),
                shape = RoundedCornerShape(8.dp), color = Color(0xAAFF6D00)) {
                Text("", color = Color(0xFFFFD54F), fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
            }
        // probe banner — the file reports no audio stream
        if (state.probeAudioMissing == true)
            Surface(Modifier.align(Alignment.TopCenter).padding(top = 100.dp), shape = RoundedCornerShape(8.dp),
                color = Color(0xAAE65100)) {
                Text("", color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp))
            }
        // special audio codec hint (L0 route only)
        if (state.specialAudioCodecs.isNotEmpty() && state.engineRoute == "L0")
            // The codec hint moves down to 140 dp when the probe banner already sits at 100 dp, so
            // the two banners stack instead of overlapping.
            Surface(Modifier.align(Alignment.TopCenter).padding(top = if (state.probeAudioMissing == true) 140.dp else 100.dp),
                shape = RoundedCornerShape(10.dp), color = Color(0xCC7B1FA2)) {
                Text("", color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
            }
        // engine route badge — tap opens the engine switcher sheet
        Surface(Modifier.align(Alignment.TopEnd).padding(top = 36.dp, end = 12.dp),
            shape = RoundedCornerShape(8.dp), color = Color(0x99000000)) {
            // Only "L2" and "L3" get their own badge text; any other route string, an unknown one
            // included, shows the L0 label. The green colour is used only for an exact "L0".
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
                    // The prompt is shown while resumePromptMs is non-null. "从头播" calls
                    // dismissResume and "继续播放" calls resumeFromPrompt, and fmtMs above shows the
                    // saved position, for example 125 000 ms as "02:05".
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
                // This column needs a non-null error to show at all. When pcOffline is also set,
                // the fixed offline text replaces the error message.
                Text(if (state.pcOffline) "📴 无法连接到电脑" else "⚠ $error",
                    color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 24.dp))
                Spacer(Modifier.height(12.dp))
                // Retry only calls vm.clearError. The second link opens the engine sheet instead
                // of retrying, so the user can switch routes from the error view.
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
                // Before the view model has a source, the title passed in through navigation is
                // shown.
                Text(state.source?.title ?: title, color = Color.White, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // slider
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(fmtMs(state.positionMs), color = Color.White, fontSize = 12.sp)
                    // The slider works in the range 0 to 1. A duration of 0, meaning not yet
                    // known, gives 0 here instead of a division by zero. Example: position 30 000
                    // ms with duration 120 000 ms gives 0.25.
                    val sliderV = if (state.durationMs > 0) (state.positionMs.toFloat() / state.durationMs) else 0f
                    // Each drag step converts the fraction back to milliseconds and seeks at once,
                    // for example 0.25 × 120 000 = 30 000 ms. While the duration is 0, every drag
                    // seeks to 0.
                    Slider(value = sliderV, onValueChange = { vm.seekTo((it * state.durationMs).toLong()) },
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color(0x66FFFFFF)))
                    Text(fmtMs(state.durationMs), color = Color.White, fontSize = 12.sp)
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center) {
                    // seekBy takes a signed offset in milliseconds: −10 000 here and +10 000 on
                    // the other button.
                    IconButton({ vm.seekBy(-10_000) }) { Text("-10s", color = Color.White, fontSize = 12.sp) }
                    Spacer(Modifier.width(12.dp))
                    // center play/pause
                    Box(Modifier.size(56.dp).background(Color.White, RoundedCornerShape(28.dp)).clickable { vm.togglePlayPause() },
                        contentAlignment = Alignment.Center) {
                        // The icon shows the action a tap would take: pause while playing, play
                        // otherwise.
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
                        // Toggles the orientation between sensor landscape and sensor portrait.
                        // Any value other than sensor landscape, unspecified included, switches to
                        // landscape. With no activity the lambda does nothing.
                        IconButton({ activity?.requestedOrientation =
                            if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE }) {
                            Text("", color = Color.White, fontSize = 12.sp)
                        }
                }
            }
        }
        // back button
        IconButton({
            // The back button skips handleBack's sheet and controls steps and leaves at once,
            // setting the orientation to unspecified first as handleBack does.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            nav.popBackStack()
        }, modifier = Modifier.align(Alignment.TopStart).padding(top = 32.dp)) { Text("", color = Color.White, fontSize = 18.sp) }
    }
    // management sheet (mutually exclusive — one root, one conditional)
    if (sheet != null) {
        // Dismissing by swipe or by tapping the scrim clears the sheet name, which removes the
        // sheet on the next composition.
        ModalBottomSheet(onDismissRequest = { sheet = null }) {
            LazyColumn(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Each branch adds its rows as LazyColumn items. Helpers that return item content
                // lambdas are called with the item scope `this` and the index.
                when (sheet) {
                "subtitle" -> {
                    item { Text("字幕", color = Color.White, fontSize = 16.sp) }
                    // The placeholder appears only when both the built-in tracks and the external
                    // subtitles are empty.
                    if (state.textTracks.isEmpty() && state.externalSubs.isEmpty()) {
                        item { Text("暂无内嵌字幕（该文件可能无字幕）", color = Color(0xFFB0BEC5), fontSize = 13.sp) }
                    }
                    // The check mark and highlight go to the track whose id equals
                    // selectedTextTrack; tapping a row selects that id.
                    items(state.textTracks) { t ->
                        val selected = state.selectedTextTrack == t.id
                        Text("${t.label}" + if (selected) "   ✓" else "",
                            color = if (selected) Color(0xFF4FC3F7) else Color.White, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.selectTextTrack(t.id) }.padding(vertical = 12.dp))
                    }
                    // External subtitles are listed by index, and SubtitleItemContent reads the
                    // list, the view model and the live uiState itself.
                    items(state.externalSubs.size) { i -> SubtitleItemContent(state.externalSubs, i, vm, uiState) }
                    item {
                        Text("关闭字幕", color = Color.White, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.disableSubtitles() }.padding(vertical = 12.dp))
                    }
                    // The current route is shown so the user can see which engine produced the
                    // subtitle tracks before switching to L2.
                    item { Text("当前引擎：${state.engineRoute}", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                    item {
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
                    // The title shows the current subtitle offset through fmtOffset, for example
                    // "+120ms", "-250ms" or "0".
                    item { SheetTitle("字幕时间轴（${fmtOffset(state.subOffsetMs)}）") }
                    item { SubOffsetControls(vm, uiState) }
                    item { SheetTitle("字幕不同步校准") }
                    item { SubDriftItem(vm, uiState) }
                }
                "engine" -> {
                    item { Text("播放引擎", color = Color.White, fontSize = 16.sp) }
                    item {
                        Column {
                            Text("当前：${state.engineRoute}", color = Color(0xFFB0BEC5), fontSize = 12.sp)
                            Text("默认引擎不动归档原片（倍速保变调）；兼容副本与电脑转换件是转码品", color = Color(0xFFB0BEC5), fontSize = 12.sp)
                            // The L2 switch is offered only when not already on L2, so the engine
                            // sheet never shows a link to the current route.
                            if (state.engineRoute != "L2")
                                Text("播放引擎 · 电脑转换", color = Color(0xFFFFE082), fontSize = 14.sp,
                                    modifier = Modifier.fillMaxWidth().clickable { vm.switchEngine("L2") }.padding(vertical = 12.dp))
                        }
                    }
                    // available copies of this asset
                    if (state.versions.isNotEmpty()) {
                        item { Text("版本", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                        // Versions are listed when the view model has any. Otherwise a finished L3
                        // copy gets a single fixed line, and with neither, nothing is listed here.
                        items(state.versions.size) { i -> VersionItemContent(state.versions, vm)(this, i) }
                    } else if (state.l3Status == "done") {
                        item { Text("兼容副本 · 已转码（无版本列表，旧服务端）", color = Color(0xFF4FC3F7), fontSize = 14.sp) }
                    }
                    // The compat copy (L3) the PC is making, and its status.
                    item {
                        // The L3 status is appended as " · status" when known; tapping the row
                        // asks the view model to switch to L3.
                        Text("生成兼容副本（L3）" + (state.l3Status?.let { " · $it" } ?: ""), color = Color.White, fontSize = 14.sp,
                            modifier = Modifier.fillMaxWidth().clickable { vm.switchEngine("L3") }.padding(vertical = 12.dp))
                    }
                    state.l3Note?.let { n -> item { Text(n, color = Color(0xFFB0BEC5), fontSize = 12.sp) } }
                    // ProbeInfoItem returns the item content itself, so it is passed as `content`
                    // and not wrapped in another lambda.
                    state.probe?.let { probe -> item(content = ProbeInfoItem(probe)) }
                    // The archive-original line appears only when there is no finished L3 copy and
                    // no version list, meaning the original file is the only source.
                    if (state.l3Status != "done" && state.versions.isEmpty()) {
                        item { Text("📼 归档原片 · 唯一来源", color = Color(0xFFB0BEC5), fontSize = 14.sp) }
                    }
                }
                "rescue" -> {
                    item { SheetTitle("问题预判 · 救援") }
                    // PlayerScreenItemContent returns a LazyItemScope lambda, and it is called
                    // here with the item scope.
                    item { PlayerScreenItemContent(uiState, vm)(this) }
                    // The check list, problem list and suggestions appear only after the rescue
                    // scan reports "done". Before that, the sheet shows only the header, tool
                    // chips and notes.
                    if (state.rescueStatus == "done") {
                        // The seven checks, each from the problems the PC found of its type.
                        item {
                            Column {
                                // Each of the seven pairs gets one row. checkStateOf picks that
                                // type's problems, so a problem whose type is not among the seven
                                // appears in the list below but in no row.
                                SEVEN_CHECKS.forEach { (type, name) -> SevenCheckRow(name, checkStateOf(state.rescueProblems, type)) }
                            }
                        }
                        if (state.rescueProblems.isNotEmpty()) {
                            item { Text("问题 ${state.rescueProblems.size} 项", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                            items(state.rescueProblems) { p ->
                                Text("• ${p.label}" + (p.fix?.let { " → $it" } ?: ""), fontSize = 13.sp)
                            }
                        }
                        // path suggestions
                        state.rescueSuggestions?.let { s ->
                            item {
                                Column {
                                    // Up to three parts are joined with "；", and listOfNotNull
                                    // drops the missing ones. Example: audioDelayMs 120,
                                    // compatMode false and no subtitle action give "建议：音频延迟
                                    // +120ms". With all three missing, the text becomes "无需调整".
                                    Text("建议：" + listOfNotNull(
                                        s.delays["audioDelayMs"]?.let { "音频延迟 ${fmtOffset(it.toLong())}" },
                                        "兼容模式".takeIf { s.compatMode },
                                        s.subtitleAction?.let { "字幕 $it" },
                                    ).joinToString("；").ifEmpty { "无需调整" }, color = Color(0xFF80CBC4), fontSize = 12.sp)
                                    // Only the label depends on rescueApplied; the tap calls
                                    // applyRescue in both states.
                                    Text(if (state.rescueApplied) "建议已应用" else "一键应用建议",
                                        color = Color(0xFFFFE082), fontSize = 14.sp,
                                        modifier = Modifier.fillMaxWidth().clickable { vm.applyRescue() }.padding(vertical = 12.dp))
                                    if (state.engineRoute != "L2")
                                        Text("播放引擎 · 电脑转换", color = Color(0xFFFFE082), fontSize = 14.sp,
                                            modifier = Modifier.fillMaxWidth().clickable { vm.switchEngine("L2") }.padding(vertical = 12.dp))
                                }
                            }
                        }
                    }
                    item { SheetTitle("电脑处理（生成派生文件，原始不动）") }
                    item { PlayerToolChipsContent(this, vm, uiState) }
                    item { Text("未识别/缺失维度显示「未确认」，不显示为好/坏", color = Color(0xFF9E9E9E), fontSize = 10.sp) }
                    item {
                        // Tapping this note starts a rescue scan only while its status is not
                        // "done", so a finished scan is not run again from here.
                        Text("单位/匹配受媒体格式与 PC 上传能力影响（对照 preflight 门槛）", color = Color(0xFF9E9E9E), fontSize = 10.sp,
                            modifier = Modifier.clickable { if (state.rescueStatus != "done") vm.runRescue() })
                    }
                }
                "audio" -> {
                    item { Text("音轨", color = Color.White, fontSize = 16.sp) }
                    // PC track list on the L2 route
                    if (state.engineRoute == "L2" && state.pcAudioTracks.isNotEmpty()) {
                        item { Text("电脑音轨", color = Color(0xFFB0BEC5), fontSize = 12.sp) }
                        // PcAudioTrackRow returns a row lambda, which is invoked with the item
                        // scope and the index.
                        items(state.pcAudioTracks.size) { i -> PcAudioTrackRow(state.pcAudioTracks, vm, uiState)(this, i) }
                    } else {
                        // otherwise the player's own audio tracks
                        items(state.audioTracks.size) { i -> AudioTrackRow(state.audioTracks, vm, uiState)(this, i) }
                        // The placeholder stands in for the track list only when the player
                        // reports no audio tracks.
                        if (state.audioTracks.isEmpty()) item { Text("默认音轨（静音源/未加载）", color = Color(0xFFB0BEC5), fontSize = 13.sp) }
                    }
                    state.probe?.let { probe -> item(content = ProbeInfoItem(probe)) }
                    // VolumeBoostTitle, VolumeBoostSlider and AudioOffsetTitle return item content
                    // lambdas, so they are passed as `content`. AudioOffsetControls is a
                    // composable and is called inside an item.
                    item(content = VolumeBoostTitle(uiState))
                    item(content = VolumeBoostSlider(vm, uiState))
                    item(content = AudioOffsetTitle(uiState))
                    item { AudioOffsetControls(vm, uiState) }
                    // The status line reflects noAudioDetected. Tapping the row below calls
                    // recheckAudio to detect again.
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
                            // A check mark needs an exact float match with state.speed. A speed
                            // outside these six values, such as 1.1, marks no option, and tapping
                            // an option sets exactly that value.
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
                        // BRIGHTNESS_OVERRIDE_NONE is −1, so coerceIn shows the thumb at 0 until
                        // the first drag. Each drag step writes the new value through
                        // applyBrightness.
                        Slider(value = readFloat(brightness).coerceIn(0f, 1f), onValueChange = { v ->
                            applyBrightness(activity, brightness, v)
                        })
                    }
                }
                else -> {}
            }
            // The 600 dp spacer ends every sheet, the empty `else` one included, adding blank room
            // after its last row.
            item { Spacer(Modifier.height(600.dp)) }
            }
        }
    }
}

/**
 * Plain read and write wrappers over MutableState. handleBack uses the flag and text forms, and
 * the float forms back the brightness slider.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String?>): String? {
    return state.value
}

internal fun readFloat(state: MutableState<Float>): Float {
    return state.value
}

private fun writeFloat(state: MutableState<Float>, f: Float) {
    state.value = f
}

/**
 * Back steps in order: close the open sheet first, then show the controls, and only when both are
 * already done restore orientation and leave the screen.
 */
private fun handleBack(
    activity: Activity?,
    controller: NavHostController,
    sheetState: MutableState<String?>,
    controlsState: MutableState<Boolean>
) {
    // Each press takes exactly one step. Example: with a sheet open and the controls hidden, the
    // first press closes the sheet, the second shows the controls and the third leaves the screen.
    if (readText(sheetState) != null) {
        writeText(sheetState, null)
    } else if (!readFlag(controlsState)) {
        writeFlag(controlsState, true)
    } else {
        // With the orientation unspecified, the system picks it again after leaving.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // popBackStack removes this destination, which disposes the screen and runs the
        // DisposableEffect cleanup.
        controller.popBackStack()
    }
}

/** 应用屏幕亮度：写 state + 同步 Activity.window.attributes。 */
internal fun applyBrightness(activity: Activity?, state: MutableState<Float>, screenBrightness: Float) {
    // The state is written first, even when there is no activity, so the slider follows the finger
    // either way.
    writeFloat(state, screenBrightness)
    if (activity != null) {
        val window = activity.window
        if (window != null) {
            val attributes = window.attributes
            if (attributes != null) {
                // The value comes from the slider in the range 0 to 1, which the window reads as a
                // fraction of full brightness.
                attributes.screenBrightness = screenBrightness
            }
            // Assigning window.attributes again is what sends the changed parameters to the window
            // manager; changing the field on its own does not apply it.
            window.attributes = attributes
        }
    }
}

/**
 * The explicit 15 sp replaces the font size of titleMedium while keeping its other style values.
 */
@Composable
internal fun SheetTitle(s: String) {
    Text(
        text = s,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontSize = 15.sp,
    )
}

/**
 * Each row has three parts: an emoji for the state, the check name in a fixed 64 dp column so the
 * labels line up, and the state's label in the state's colour.
 */
@Composable
internal fun SevenCheckRow(s: String, state: CheckState) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // CheckOk, CheckWarn and CheckBad are the only kinds of CheckState.
        val label = when (state) {
            is CheckOk -> "\u2705"
            is CheckWarn -> "\u26A0\uFE0F"
            is CheckBad -> "\u26D4"
        }
        Text(text = label, fontSize = 13.sp)
        Text(text = s, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp).width(64.dp))
        val color = when (state) {
            is CheckOk -> Color(0xFF2E7D32)
            is CheckWarn -> Color(0xFFEF6C00)
            is CheckBad -> MaterialTheme.colorScheme.error
        }
        Text(text = state.label, fontSize = 12.sp, color = color)
    }
}

/**
 * Negative input is clamped to 0 and milliseconds are dropped. Hours appear only when non-zero.
 * Examples: 3 725 000 ms is 3725 s, giving 1 h, 2 min and 5 s, or "1:02:05"; 125 000 ms gives
 * "02:05".
 */
private fun fmtMs(ms: Long): String {
    val totalSeconds = ms.coerceAtLeast(0L) / 1000
    val secondsPerHour = 3600L
    val hours = totalSeconds / secondsPerHour
    val hourRemainder = totalSeconds % secondsPerHour
    val secondsPerMinute = 60L
    val minutes = hourRemainder / secondsPerMinute
    // Taking the total modulo 60 gives the same result as the hour remainder modulo 60, because
    // 3600 is a multiple of 60.
    val seconds = totalSeconds % secondsPerMinute
    return if (hours > 0) {
        String.format("%d:%02d:%02d", *arrayOf<Any>(hours, minutes, seconds))
    } else {
        String.format("%02d:%02d", *arrayOf<Any>(minutes, seconds))
    }
}

/** Formats an offset in milliseconds with a leading sign, e.g. "+120ms". */
internal fun fmtOffset(ms: Long): String =
    if (ms == 0L) "0" else (if (ms > 0) "+" else "") + "${ms}ms"

/**
 * The offset can be typed in exact milliseconds. onChange receives it only when "应用" is tapped,
 * never on each keystroke.
 */
@Composable
internal fun SubOffsetExactRow(currentMs: Long, onChange: (Long) -> Unit) {
    // Keyed on currentMs, so the field is refilled whenever the applied offset changes. An offset
    // of 0 shows an empty field with the placeholder "0ms".
    val input = remember(currentMs) { mutableStateOf(if (currentMs == 0L) "" else currentMs.toString()) }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "精确毫秒",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        // The text is cut before it is filtered, so characters past the 7th are dropped even when
        // some of the first 7 are removed. Example: "ab-1234567" becomes "ab-1234" and then
        // "-1234".
        OutlinedTextField(
            value = input.value,
            onValueChange = { v ->
                // 截取前 7 个字符，只保留数字和负号
                input.value = v.take(7).filter { it.isDigit() || it == '-' }
            },
            modifier = Modifier.width(120.dp),
            singleLine = true,
            textStyle = TextStyle(fontSize = 13.sp),
            placeholder = { Text("${currentMs}ms", fontSize = 12.sp) },
        )
        AssistChip(
            label = { Text("应用") },
            onClick = {
                input.value.toLongOrNull()?.let {
                    // Text that is not a valid Long, such as "", "-" or "5-5", does nothing. Valid
                    // values are clamped, so "99999" applies 30 000 ms and "-50000" applies −30
                    // 000 ms.
                    onChange(it.coerceIn(-30_000L, 30_000L))
                }
            },
        )
    }
}

/**
 * The value is rounded to whole seconds, clamped at 0 and always shown as h:mm:ss. Example: 75.6 s
 * rounds to 76 and becomes "0:01:16". Locale.US keeps the digits ASCII.
 */
private fun fmtSecClock(sec: Double): String {
    val total = Math.round(sec).coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return String.format(Locale.US, "%d:%02d:%02d", h, m, s)
}

/**
 * The value is rounded to milliseconds, then trailing zeros and a bare dot are removed. Examples:
 * 12.5 gives "12.500" and then "12.5"; 12.0 gives "12"; 0.0004 gives "0.000" and then "0".
 */
private fun fmtSecInput(sec: Double): String {
    val v = String.format(Locale.US, "%.3f", sec)
    val trimmed = v.trimEnd('0').trimEnd('.')
    return trimmed.ifEmpty { "0" }
}

// Builds the sub-drift section of the player screen: the anchor A and anchor B fields, the pick
// and nudge chips, and the readout of the computed drift.
@Composable
internal fun SubDriftSection(
    anchorA: PlayerViewModel.SubAnchor?,
    anchorB: PlayerViewModel.SubAnchor?,
    drift: PlayerViewModel.SubDrift?,
    note: String?,
    warning: String?,
    positionSec: Double,
    onPick: (String) -> Unit,
    onNudge: (String, Int) -> Unit,
    onScale: (aSub: Double, aActual: Double, bSub: Double, bActual: Double) -> Unit,
    onReset: () -> Unit,
) {
    // 两条锚点各自的台词时间与真实时间输入框。
    var aSubTxt by remember { mutableStateOf("") }
    var aActTxt by remember { mutableStateOf("") }
    var bSubTxt by remember { mutableStateOf("") }
    var bActTxt by remember { mutableStateOf("") }
    // 锚点变化时把输入框回填成锚点的值。
    LaunchedEffect(anchorA) {
        // Only a non-null anchor overwrites both fields, so a pick or nudge replaces whatever was
        // typed. When an anchor goes back to null, the typed text stays.
        anchorA?.let {
            aSubTxt = fmtSecInput(it.subSec)
            aActTxt = fmtSecInput(it.actualSec)
        }
    }
    LaunchedEffect(anchorB) {
        anchorB?.let {
            bSubTxt = fmtSecInput(it.subSec)
            bActTxt = fmtSecInput(it.actualSec)
        }
    }
    Column {
        Text(
            "开头对、后面越来越不对？开头校一次（A）、靠后再校一次（B），整条时间轴自动线性对齐。" +
                "暂停在听到台词的瞬间取点，可用上一条/下一条对准台词文本（本地计算零 AI，原始文件不动）",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
        )
        Spacer(Modifier.height(10.dp))

        // ── 锚点 A（开头）：台词时间 + 实际时间双输入 ──
        AnchorFields(
            label = "锚点 A（开头）", firstValue = aSubTxt, secondValue = aActTxt,
            onFirstChange = { aSubTxt = it }, onSecondChange = { aActTxt = it },
        )
        Row(
            modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label shows the current playback position through fmtSecClock. The anchor itself
            // is taken by onPick, which receives only the letter "A" or "B".
            AssistChip(onClick = { onPick("A") },
                label = { Text("取A点 · 此刻 ${fmtSecClock(positionSec)}", fontSize = 12.sp) })
            // A nudge passes the anchor letter and a step of −1 or +1 to onNudge, which moves that
            // anchor by one subtitle line.
            AssistChip(onClick = { onNudge("A", -1) },
                label = { Icon(Icons.Default.ChevronLeft, "上一条台词") })
            AssistChip(onClick = { onNudge("A", 1) },
                label = { Icon(Icons.Default.ChevronRight, "下一条台词") })
        }
        // The matched subtitle text is shown on one line and ellipsized, so the user can check
        // which line the anchor is on.
        anchorA?.let { a ->
            Text("A 对准台词：${a.text}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp))
        }
        Spacer(Modifier.height(10.dp))

        // ── 锚点 B（靠后）：同样双输入 + 取点 ──
        AnchorFields(
            label = "锚点 B（靠后）", firstValue = bSubTxt, secondValue = bActTxt,
            onFirstChange = { bSubTxt = it }, onSecondChange = { bActTxt = it },
        )
        Row(
            modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AssistChip(onClick = { onPick("B") },
                label = { Text("取B点 · 此刻 ${fmtSecClock(positionSec)}", fontSize = 12.sp) })
            AssistChip(onClick = { onNudge("B", -1) },
                label = { Icon(Icons.Default.ChevronLeft, "上一条台词") })
            AssistChip(onClick = { onNudge("B", 1) },
                label = { Icon(Icons.Default.ChevronRight, "下一条台词") })
        }
        anchorB?.let { b ->
            Text("B 对准台词：${b.text}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp))
        }
        Spacer(Modifier.height(10.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each field goes through parseSecStrict. A field that is empty or not a plain
            // non-negative number, such as "1:30", reaches onScale as NaN instead of stopping the
            // call.
            AssistChip(onClick = {
                onScale(parseSecStrict(aSubTxt) ?: Double.NaN, parseSecStrict(aActTxt) ?: Double.NaN,
                    parseSecStrict(bSubTxt) ?: Double.NaN, parseSecStrict(bActTxt) ?: Double.NaN)
            }, label = { Text("校正同步") })
            // Reset appears only while a drift correction exists.
            if (drift != null) AssistChip(onClick = onReset, label = { Text("还原") })
        }
        drift?.let {
            // The scale is shown with six decimals and ppm with a forced sign. Example: scale
            // 1.000417, ppm 417 and offset 0 give "缩放 ×1.000417（+417 ppm），整体 0".
            Text(
                "已校正：缩放 ×${String.format(Locale.US, "%.6f", it.scale)}（${String.format(Locale.US, "%+d", it.ppm)} ppm），整体 ${fmtOffset(it.offsetMs)}",
                color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp),
            )
        }
        // The note is shown in green and the warning in the error colour. Both can be shown at
        // once.
        note?.let { Text(it, color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp)) }
        warning?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// Anchor input fields composable, plus small state readers and writers used by the
// sub-drift and sub-offset sections.

private fun subDriftFirstValue(state: MutableState<String>): String = state.value

private fun subDriftSecondValue(state: MutableState<String>): String = state.value

private fun subDriftThirdValue(state: MutableState<String>): String = state.value

private fun subDriftFourthValue(state: MutableState<String>): String = state.value

private fun submitSubDrift(
    onSubmit: (Double?, Double?, Double?, Double?) -> Unit,
    firstState: MutableState<String>,
    secondState: MutableState<String>,
    thirdState: MutableState<String>,
    fourthState: MutableState<String>
) {
    onSubmit(
        subDriftFirstValue(firstState).toDoubleOrNull(),
        subDriftSecondValue(secondState).toDoubleOrNull(),
        subDriftThirdValue(thirdState).toDoubleOrNull(),
        subDriftFourthValue(fourthState).toDoubleOrNull()
    )
}

@Composable
private fun AnchorFields(
    label: String,
    firstValue: String,
    secondValue: String,
    onFirstChange: (String) -> Unit,
    onSecondChange: (String) -> Unit
) {
    Column {
        Text(label, fontSize = 12.sp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Input is cut to 9 characters and reduced to digits and dots.
            OutlinedTextField(firstValue, remember(onFirstChange) { { v: String -> onFirstChange(v.take(9).filter { it.isDigit() || it == '.' }) } }, Modifier.weight(1f), singleLine = true, label = { Text("a", fontSize = 12.sp) }, textStyle = TextStyle(fontSize = 13.sp))
            // The second field uses the same 9-character cut and digit-and-dot filter as the
            // first. Text with several dots, such as "1.2.3", gets through the filter and becomes
            // NaN in parseSecStrict when "校正同步" is tapped.
            OutlinedTextField(secondValue, remember(onSecondChange) { { v: String -> onSecondChange(v.take(9).filter { it.isDigit() || it == '.' }) } }, Modifier.weight(1f), singleLine = true, label = { Text("b", fontSize = 12.sp) }, textStyle = TextStyle(fontSize = 13.sp))
        }
    }
}

/**
 * Reads the current UiState. Inside composition, this read subscribes the caller to later changes.
 */
internal fun readUiState(state: State<PlayerViewModel.UiState>): PlayerViewModel.UiState = state.value

/**
 * Plain setters that write a string into the given MutableState.
 */
private fun setPlayerText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExactOffsetText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftFirstValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftSecondValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftThirdValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftFourthValue(state: MutableState<String>, value: String) {
    state.value = value
}

/** Two-line chip label: what the job does and its short tag. */
@Composable
internal fun ToolChipLabel(title: String, tag: String) {
    // The tag line is smaller and uses the muted onSurfaceVariant colour, so the job title stays
    // the main text.
    Column {
        Text(title, fontSize = 12.sp)
        Text(tag, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Seconds typed into an anchor field: a plain non-negative number ("12", "12.5"), else null. */
internal fun parseSecStrict(s: String): Double? =
    s.trim().takeIf { Regex("\\d+(\\.\\d+)?").matches(it) }?.toDouble()

/**
 * handleBack uses this to clear the sheet name, which closes the sheet.
 */
private fun writeText(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * The cast throws ClassCastException when the State holds anything other than a UiState.
 */
internal fun uiStateOf(state: State<*>): PlayerViewModel.UiState = state.value as PlayerViewModel.UiState

/** The seven checks of the rescue scan: the problem type the PC reports, and its name. */
internal val SEVEN_CHECKS = listOf(
    "audio" to "声音", "subtitle" to "字幕", "video" to "画面", "sync" to "音画同步",
    "codec" to "编码", "hdr" to "HDR", "corrupt" to "损坏",
)

/** One check's state: fine with no problem of its type, bad with an "error" one, else a warning. */
internal fun checkStateOf(problems: List<RescueProblem>, type: String): CheckState {
    // The problems are filtered by exact type string. An empty match gives CheckOk.
    val mine = problems.filter { it.type == type }
    if (mine.isEmpty()) return CheckOk("正常")
    // All matching labels are joined with "；". Example: an audio problem "x" with severity "warn"
    // and another "y" with severity "error" give CheckBad("x；y").
    val label = mine.joinToString("；") { it.label }
    // A single problem with severity "error" makes the check bad. Any other severity leaves it as
    // a warning.
    return if (mine.any { it.severity == "error" }) CheckBad(label) else CheckWarn(label)
}
