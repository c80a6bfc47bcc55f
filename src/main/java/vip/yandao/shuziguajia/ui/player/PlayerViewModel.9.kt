package vip.yandao.shuziguajia.ui.player

import androidx.annotation.OptIn
import androidx.lifecycle.ViewModel
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import vip.yandao.shuziguajia.DataOsApp

@OptIn(UnstableApi::class)
class PlayerViewModel : ViewModel() {

    private val app = DataOsApp.get()
    private val state = MutableStateFlow(UiState())

    private var player: ExoPlayer? = null
    private var ticker: Job? = null
    private var progressJob: Job? = null
    private var l3Poller: Job? = null
    private var rescuePoller: Job? = null
    private var jobPoller: Job? = null

    data class SubtitleItem(
        val name: String,
        val url: String,
        val localFile: File? = null,
    )

    /** Media source to play. */
    data class MediaSource(
        val kind: String,
        val assetId: Long,
        val title: String,
        val streamUrl: String,
        val fileToken: String? = null,
    )

    /** Saves the playback position and watch history, then stops all jobs and releases the player. */
    override fun onCleared() {
        /**
         * Kept in a local so this instance is still released after the field is set to null.
         */
        val p = player
        /**
         * Progress is stored only once a duration is known; while durationMs is zero nothing is
         * saved.
         */
        if (p != null && state.value.durationMs > 0) {
            val key = getMediaKey()
            val pos = state.value.positionMs
            val dur = state.value.durationMs
            // Blocks until the progress and watch history are written, so both saves finish before
            // the jobs are stopped and the player is released.
            runBlocking {
                app.settings.saveProgress(key, pos, dur)
                saveWatchHistory(pos, dur)
            }
        }
        /**
         * Every job is cancelled before the player is released below.
         */
        ticker?.cancel()
        progressJob?.cancel()
        l3Poller?.cancel()
        rescuePoller?.cancel()
        jobPoller?.cancel()
        p?.release()
        player = null
        super.onCleared()
    }

    /** One audio track of the media. */
    data class PcAudioTrack(
        val idx: Int,
        val label: String,
        val codec: String,
        val unsupported: Boolean,
    )

    /** Detected subtitle timing drift, given as a scale and an offset. */
    data class SubDrift(
        val scale: Double,
        val offsetSec: Double,
        val subName: String? = null,
        val anchorA: PlayerViewModel.SubAnchor? = null,
        val anchorB: PlayerViewModel.SubAnchor? = null,
    ) {
        /**
         * Example: scale 1.001 gives 1000 ppm, 0.999 gives -1000, and 1.0 gives 0.
         */
        val ppm: Long get() = Math.round((scale - 1.0) * 1_000_000)  // parts per million
        /**
         * Example: offsetSec 0.25 gives 250 ms.
         */
        val offsetMs: Long get() = Math.round(offsetSec * 1000.0)
    }

    /** One subtitle cue. */
    private data class SubCue(
        val startSec: Double,
        val endSec: Double,
        val text: String,
    )

    /** A subtitle↔actual breakpoint (both in seconds). */
    data class SubAnchor(val subSec: Double, val actualSec: Double, val cueIndex: Int = -1, val text: String = "")
}
