/*
 * Works out where a separately recorded audio track starts on a screen recording's timeline, and
 * keeps a timeline of events for each recording session. A Session is created when screen
 * recording starts, and events are added to it through mark or markModeChange. callStartWallMs
 * turns those events into a call-start time, which computeSync uses as its second estimate
 * alongside the audio end time and the measured duration. saveSession writes the timeline as JSON;
 * loadSession together with callStartWallMsOf recovers the same call-start time later.
 * withCorrection then moves the chosen offset by a manual amount, limited to ±2000 ms.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 双轨同步：根据录屏起点、音轨结束时刻与时长、以及通话事件时刻，计算音轨在录屏时间轴上的起点偏移；
 * 并负责会话时间轴的记录与持久化。
 */
object CaptureTimelineSynchronizer {

    /** AudioManager.mode 的轮询间隔。 */
    const val MODE_POLL_INTERVAL_MS = 500L

    /** 文件 mtime 时间戳的不确定度上限。 */
    const val MTIME_UNCERTAINTY_MS = 1500L

    /** 两种偏移估算之差不超过此值时自动同步。 */
    const val AUTO_SYNC_TOLERANCE_MS = 500L

    /** 手动修正的最大幅度（正负方向各此值）。 */
    const val MANUAL_CORRECTION_RANGE_MS = 2000L

    /** 双轨同步的结论。 */
    enum class SyncStatus {
        /** 两种偏移估算之差在容忍范围内，自动对齐。 */
        AUTO_SYNC_OK,

        /** 缺少通话事件时刻，或两种估算之差超出容忍范围，需要手动修正。 */
        NEEDS_MANUAL_SYNC,

        /** 两轨时间轴不重叠。 */
        NO_OVERLAP,
    }

    /** 对齐结果。[audioStartOffsetMs] 是音轨起点相对录屏起点的偏移，
     *  [estimateSpreadMs] 是两种估算之差（缺少通话事件时刻时为 null）。 */
    data class SyncResult(
        val status: SyncStatus,
        val audioStartOffsetMs: Long,
        val estimateSpreadMs: Long?,
        val overlapMs: Long,
    ) {
        /** 当前生效的偏移。 */
        val effectiveOffsetMs: Long get() = audioStartOffsetMs

        /** 在偏移上叠加手动修正，修正量限制在 ±[MANUAL_CORRECTION_RANGE_MS] 内。 */
        fun withCorrection(manualCorrectionMs: Long): SyncResult =
            copy(audioStartOffsetMs = audioStartOffsetMs + manualCorrectionMs.coerceIn(
                -MANUAL_CORRECTION_RANGE_MS, MANUAL_CORRECTION_RANGE_MS
            ))
    }

    /** AudioManager.MODE_* 对应的可读名。 */
    fun modeName(mode: Int): String = when (mode) {
        // These names become event kinds, and callStartWallMs and callStartWallMsOf match the
        // exact strings "mode_IN_CALL" and "mode_IN_COMMUNICATION". Any other mode falls back to
        // its number; for example, 5 becomes "MODE_5".
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        else -> "MODE_$mode"
    }

    /** 计算音轨相对录屏的起点偏移。
     *
     *  一种估算由音轨结束时刻减去音轨时长得出（[audioEndWallMs] - [audioDurationMs]）；
     *  另一种来自通话事件时刻 [audioStartEventWallMs]。两者之差不超过 [AUTO_SYNC_TOLERANCE_MS]
     *  时取平均值自动对齐，否则保留第一种估算并标记为需要手动修正。
     */
    fun computeSync(
        screenStartWallMs: Long,
        screenDurationMs: Long,
        audioEndWallMs: Long,
        audioDurationMs: Long,
        audioStartEventWallMs: Long?,
    ): SyncResult {
        // A duration of zero or less throws IllegalArgumentException instead of producing an
        // offset.
        require(screenDurationMs > 0) { "screenDurationMs must be > 0" }
        require(audioDurationMs > 0) {
            "audioDurationMs must be > 0（先 MediaExtractor 实测，绝不猜）"
        }
        // Example: screen starts at 10,000, audio ends at 70,000 and lasts 50,000, giving an
        // offset of 10,000. A negative offset means the audio started before the screen recording.
        val endBasedOffset = audioEndWallMs - audioDurationMs - screenStartWallMs
        // This is null when there is no event time. Otherwise, an event at 20,300 gives an
        // event-based offset of 10,300, so the spread is 300.
        val spread = audioStartEventWallMs?.let { abs(endBasedOffset - (it - screenStartWallMs)) }
        val overlap = overlapOf(endBasedOffset, audioDurationMs, screenDurationMs)
        // Overlap is judged from the end-based offset alone, so NO_OVERLAP wins whatever the
        // spread is.
        if (overlap <= 0) {
            return SyncResult(
                status = SyncStatus.NO_OVERLAP,
                audioStartOffsetMs = endBasedOffset,
                estimateSpreadMs = spread,
                overlapMs = 0L,
            )
        }
        // With a spread of 300, the offset becomes (10,000 + 10,300) / 2 = 10,150, using integer
        // division. The spread is non-null only when the event time is non-null, so the !! cannot
        // throw here.
        return if (spread != null && spread <= AUTO_SYNC_TOLERANCE_MS) {
            val eventBasedOffset = audioStartEventWallMs!! - screenStartWallMs
            SyncResult(
                status = SyncStatus.AUTO_SYNC_OK,
                audioStartOffsetMs = (endBasedOffset + eventBasedOffset) / 2,
                estimateSpreadMs = spread,
                overlapMs = overlap,
            )
        } else {
            // A missing event time, or a spread above 500, keeps the end-based offset and leaves
            // the adjustment to withCorrection.
            SyncResult(
                status = SyncStatus.NEEDS_MANUAL_SYNC,
                audioStartOffsetMs = endBasedOffset,
                estimateSpreadMs = spread,
                overlapMs = overlap,
            )
        }
    }

    /** 两轨时间轴重叠毫秒数；不重叠时为 0。 */
    fun overlapOf(audioStartOffsetMs: Long, audioDurationMs: Long, screenDurationMs: Long): Long {
        // Both ends are clipped to the screen timeline. Example: an offset of -3,000, audio of
        // 10,000 and screen of 60,000 give a start of 0 and an end of 7,000, so the overlap is
        // 7,000.
        val audioStart = max(0L, audioStartOffsetMs)
        val audioEnd = min(screenDurationMs, audioStartOffsetMs + audioDurationMs)
        return (audioEnd - audioStart).coerceAtLeast(0L)
    }

    /** 时间轴上的一个事件；与持久化 JSON 的 events 数组一一对应。 */
    class TimelineEvent(val monoNanos: Long, val wallMs: Long, val kind: String)

    /** 一次录制会话的时间轴。事件列表由 synchronized 保护，可在任意线程调用 mark。 */
    class Session {
        /**
         * Both clocks are read once at construction. The monotonic value orders events, and the
         * wall-clock value is the screenStartWallMs base that computeSync subtracts.
         */
        val startMonoNanos: Long = SystemClock.elapsedRealtimeNanos()
        val startWallMs: Long = System.currentTimeMillis()
        // @guarded-by(events)
        private val events = mutableListOf<TimelineEvent>()

        /**
         * Each event stamps both clocks under the events lock, so concurrent callers append in
         * lock order.
         */
        fun mark(kind: String) {
            synchronized(events) {
                events.add(
                    TimelineEvent(
                        monoNanos = SystemClock.elapsedRealtimeNanos(),
                        wallMs = System.currentTimeMillis(),
                        kind = kind,
                    )
                )
            }
        }

        /**
         * Because the starting value is Int.MIN_VALUE, the first markModeChange call always
         * records an event.
         */
        private var lastMode: Int = Int.MIN_VALUE

        /** 仅在 AudioManager.mode 与上次不同时记录一条 mode_<名称> 事件。 */
        fun markModeChange(mode: Int) {
            // Repeated polls of the same mode add nothing, so only transitions appear on the
            // timeline.
            if (mode == lastMode) return
            lastMode = mode
            mark("mode_${modeName(mode)}")
        }

        /** 时间轴上第一个 mode_IN_CALL（或 mode_IN_COMMUNICATION）事件的 wallMs。 */
        fun callStartWallMs(): Long? {
            // Returns the earliest matching event in insertion order, or null if no call mode was
            // ever recorded.
            synchronized(events) {
                val e = events.firstOrNull { ev ->
                    ev.kind == "mode_IN_CALL" || ev.kind == "mode_IN_COMMUNICATION"
                }
                return e?.wallMs
            }
        }

        /**
         * The list is copied under the lock, so callers can iterate the copy without holding it.
         */
        fun snapshotEvents(): List<TimelineEvent> = synchronized(events) { events.toList() }
    }

    /** 会话时间轴的 JSON 形状：
     *   {
     *     "schema":               "capture_timeline/v1",
     *     "evidenceId":           "...",
     *     "screenStartWallMs":    ...,
     *     "screenStartMonoNanos": ...,
     *     "screenDurationMs":     ...,
     *     "audioMode":            "...",
     *     "savedAt":              ...,
     *     "events":               [{monoNanos, wallMs, kind}...]
     *   } */
    fun sessionToJson(
        evidenceId: String,
        session: Session,
        screenDurationMs: Long,
        audioModeName: String,
    ): JSONObject = JSONObject().apply {
        put("schema", "capture_timeline/v1")
        put("evidenceId", evidenceId)
        put("screenStartWallMs", session.startWallMs)
        put("screenStartMonoNanos", session.startMonoNanos)
        put("screenDurationMs", screenDurationMs)
        put("audioMode", audioModeName)
        // savedAt is the wall time when the JSON is built, not when the session ran.
        put("savedAt", System.currentTimeMillis())
        val arr = JSONArray()
        // Serializes a snapshot, so events marked during serialization are not included.
        for (e in session.snapshotEvents()) {
            arr.put(
                JSONObject()
                    .put("monoNanos", e.monoNanos)
                    .put("wallMs", e.wallMs)
                    .put("kind", e.kind)
            )
        }
        put("events", arr)
    }

    /** 写入 context.filesDir/capture_timelines/<evidenceId>.json。文件已存在时不覆盖并返回 null；
     *  evidenceId 为空或写入失败时也返回 null。 */
    fun saveSession(
        context: Context,
        evidenceId: String,
        session: Session,
        screenDurationMs: Long,
        audioModeName: String,
    ): File? {
        // A blank id returns null before any file is touched.
        if (evidenceId.isBlank()) return null
        return try {
            // The result of mkdirs is ignored; if it fails, the failure shows up at the write and
            // is caught below.
            val dir = File(context.filesDir, "capture_timelines").apply { mkdirs() }
            val target = File(dir, "$evidenceId.json")
            // An existing file is left as it is, so the first timeline saved for an id is kept.
            if (target.exists()) return null
            target.writeText(
                sessionToJson(evidenceId, session, screenDurationMs, audioModeName).toString()
            )
            target
        } catch (_: Throwable) {
            null
        }
    }

    /** 读取已保存的会话时间轴；文件不存在或解析失败时返回 null。 */
    fun loadSession(context: Context, evidenceId: String): JSONObject? = try {
        // Builds the same path as saveSession. A blank id is not rejected here; it simply looks up
        // that file.
        val file = File(File(context.filesDir, "capture_timelines"), "$evidenceId.json")
        if (file.exists()) JSONObject(file.readText()) else null
    } catch (_: Throwable) { null }

    /** 从已加载的时间轴 JSON 取第一个 mode_IN_CALL / mode_IN_COMMUNICATION 事件的 wallMs。 */
    fun callStartWallMsOf(timeline: JSONObject?): Long? = try {
        // A null timeline or a missing events array gives null.
        val arr = timeline?.optJSONArray("events") ?: return null
        (0 until arr.length()).firstNotNullOfOrNull { i ->
            val e = arr.optJSONObject(i) ?: return@firstNotNullOfOrNull null
            if (e.optString("kind") == "mode_IN_CALL" || e.optString("kind") == "mode_IN_COMMUNICATION") {
                // optLong gives 0 when wallMs is absent or not numeric, so a matching event
                // without a time returns 0 rather than null.
                e.optLong("wallMs")
            } else null
        }
    } catch (_: Throwable) { null }
}
