package vip.yandao.shuziguajia.ui.player

import androidx.lifecycle.ViewModel
import androidx.media3.common.Tracks
import vip.yandao.shuziguajia.api.MediaProbeInfo
import vip.yandao.shuziguajia.api.MediaVersion
import vip.yandao.shuziguajia.api.RescueProblem
import vip.yandao.shuziguajia.api.RescueSuggestions

/**
 * Player state is held in a ViewModel, so it outlives configuration changes of the screen that
 * shows it.
 */
class PlayerViewModel : ViewModel() {

    /**
     * One selectable track. A Media3 Tracks.Group can hold several tracks, so group and trackIndex
     * are needed together to locate this one. Nothing here checks or limits the type and label
     * strings.
     */
    data class TrackInfo(
        val id: String,
        val label: String,
        val type: String,
        val group: Tracks.Group,
        val trackIndex: Int,
    )

    /**
     * Immutable snapshot of the player screen. Change it with copy() so every field not named
     * keeps its value. The default instance means no source is loaded: nothing is ready or
     * playing, positions and offsets are 0, speed and volume boost are 1 (unchanged), the route is
     * L0, and every probe, L3, rescue and fit field is empty or null. probeAudioMissing has three
     * states, so null must be handled apart from true and false.
     */
    data class UiState(
        val source: MediaSource? = null,
        val ready: Boolean = false,
        val playing: Boolean = false,
        val buffering: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
        val bufferedMs: Long = 0L,
        val speed: Float = 1f,
        val volumeBoost: Float = 1f,
        val subOffsetMs: Long = 0L,
        val audioOffsetMs: Int = 0,
        val audioTracks: List<TrackInfo> = emptyList(),
        val textTracks: List<TrackInfo> = emptyList(),
        val externalSubs: List<SubtitleItem> = emptyList(),
        val selectedAudioTrack: String? = null,
        val selectedTextTrack: String? = null,
        val noAudioDetected: Boolean = false,
        val error: String? = null,
        // Non-null when resume must be confirmed
        val resumePromptMs: Long? = null,
        val pcOffline: Boolean = false,
        // ----- engine layering -----
        /** Current engine level; starts at "L0". */
        val engineRoute: String = "L0",
        /** Why the current level was chosen. */
        val routeReason: String? = null,
        /** Probe info cached for this source. */
        val probe: MediaProbeInfo? = null,
        /** Audio tracks on the PC render stream. */
        val pcAudioTracks: List<PcAudioTrack> = emptyList(),
        /** Last audio probe result: null = unknown, true = missing, false = usable. */
        val probeAudioMissing: Boolean? = null,
        /** Audio codecs L0 is known to fail. */
        val specialAudioCodecs: List<String> = emptyList(),
        /** Selected PC audio stream index. */
        val l2AudioTrack: Int = 0,
        /** Start position the current L2 stream was opened at. */
        val l2StartMs: Long = 0L,
        // ----- L3 offline-task level -----
        val l3TaskId: Long? = null,
        val l3Status: String? = null,
        val l3Note: String? = null,
        /** Cached version list for the source. */
        val versions: List<MediaVersion> = emptyList(),
        /** Set once the fallback has auto-stepped for this source. */
        val autoFallbackDone: Boolean = false,
        // ----- PC-assisted rescue -----
        /** Active rescue job status; null = none. */
        val rescueStatus: String? = null,
        /** Problems the rescue pass found. */
        val rescueProblems: List<RescueProblem> = emptyList(),
        /** Suggestions from the rescue pass. */
        val rescueSuggestions: RescueSuggestions? = null,
        val rescueApplied: Boolean = false,
        /** Inline rescue message shown in the rescue panel. */
        val rescueNote: String? = null,
        /** Rescue job status line for the rescue panel. */
        val rescueJobNote: String? = null,
        // ----- subtitle time-axis fit -----
        /** Anchor cue A for the two-anchor fit. null = none set. */
        val subAnchorA: SubAnchor? = null,
        /** Anchor cue B for the two-anchor fit. null = none set. */
        val subAnchorB: SubAnchor? = null,
        /** Result of the last fit. null = none. */
        val subDrift: SubDrift? = null,
        /** Note line describing the last fit result. */
        val subDriftNote: String? = null,
        /** Last fit error. */
        val subDriftError: String? = null,
    )

}
