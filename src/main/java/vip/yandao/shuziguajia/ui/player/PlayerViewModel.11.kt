package vip.yandao.shuziguajia.ui.player

import androidx.lifecycle.ViewModel
import vip.yandao.shuziguajia.api.MediaProbeInfo
import vip.yandao.shuziguajia.api.MediaVersion
import vip.yandao.shuziguajia.api.RescueProblem
import vip.yandao.shuziguajia.api.RescueSuggestions

/**
 * As an androidx ViewModel, this outlives activity recreation such as rotation, so the state kept
 * here survives it.
 */
class PlayerViewModel : ViewModel() {

    /**
     * Every field has a default, so UiState() is the idle state: no source, not ready, position
     * and duration 0, speed and volume boost 1 (unchanged). All fields are val, so each change is
     * a new instance, for example via copy. Some nullable or sentinel fields carry meaning:
     * resumePromptMs null means no resume prompt, probeAudioMissing null means unknown, and
     * l2AudioTrack -1 means no track given.
     */
    data class UiState(
        val source: MediaSource? = null,
        val ready: Boolean = false,
        val playing: Boolean = false,
        val buffering: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val bufferedMs: Long = 0,
        val speed: Float = 1f,
        val volumeBoost: Float = 1f,       // 音量增强倍数
        val subOffsetMs: Long = 0,         // subtitle offset ms
        val audioOffsetMs: Int = 0,        // audio offset ms
        val audioTracks: List<TrackInfo> = emptyList(),
        val textTracks: List<TrackInfo> = emptyList(),
        val externalSubs: List<SubtitleItem> = emptyList(),
        val selectedAudioTrack: String? = null,
        val selectedTextTrack: String? = null,
        val noAudioDetected: Boolean = false,
        val error: String? = null,
        val resumePromptMs: Long? = null,
        val pcOffline: Boolean = false,    // PC 是否离线
        val engineRoute: String = "",      // 最终引擎路由
        val routeReason: String? = null,   // 路由理由
        // 探测结果
        val probe: MediaProbeInfo? = null,
        val pcAudioTracks: List<PcAudioTrack> = emptyList(),  // PC 端音轨列表
        val probeAudioMissing: Boolean? = null,           // null=未知 / true=无音频 / false=有音频
        val specialAudioCodecs: List<String> = emptyList(), // 需特殊处理的音频编解码
        val l2AudioTrack: Int = -1,           // L2 音轨；-1=未提供
        val l2StartMs: Long = 0,           // L2 起播位置（ms）
        val l3TaskId: Long? = null,        // L3 任务 ID
        val l3Status: String? = null,      // 最近一次 PC 转码状态
        val l3Note: String? = null,        // L3 提示文案
        // PC 多版本源
        val versions: List<MediaVersion> = emptyList(),
        val autoFallbackDone: Boolean = false,  // 是否已自动回退
        // 救援任务状态
        val rescueStatus: String? = null,
        val rescueProblems: List<RescueProblem> = emptyList(),
        val rescueSuggestions: RescueSuggestions? = null,
        val rescueApplied: Boolean = false,
        // 救援操作提示文案
        val rescueNote: String? = null,
        // 救援任务消息
        val rescueJobNote: String? = null,
        // 两锚点手标
        val subAnchorA: SubAnchor? = null,
        val subAnchorB: SubAnchor? = null,
        // 拟合结果
        val subDrift: SubDrift? = null,
        val subDriftNote: String? = null,   // 拟合备注
        val subDriftError: String? = null,  // 拟合失败原因
    )
}
