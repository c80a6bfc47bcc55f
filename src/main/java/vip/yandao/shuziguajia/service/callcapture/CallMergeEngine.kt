/*
 * Builds a new MP4 from a screen recording and a separately captured call recording. The video
 * track is copied sample by sample, while the audio is decoded to 16-bit PCM, shifted by a signed
 * start offset and re-encoded to AAC. plan turns the two durations and the offset into pad, trim
 * and output lengths, and merge refuses with IllegalArgumentException when the output is below
 * MIN_OVERLAP_MS. merge opens both extractors and codecs and runs encodeAudio to completion so the
 * encoder's final format is known. Only then does it create the muxer, add both tracks, copy the
 * video and write the buffered AAC frames, and a finally block releases whatever was created.
 */
package vip.yandao.shuziguajia.service.callcapture

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import kotlin.math.max
import kotlin.math.min

/**
 * 一键合成引擎：输出衍生文件。视频轨原样 copy（不重编），音频轨
 * 解码为 PCM16 后按时间轴截取、前补静音，再由 MediaCodec 重编为 AAC。
 * 无法合成时抛 IllegalArgumentException，不做静默截断/偏移兜底。
 */
object CallMergeEngine {

    /**
     * Shortest audio output, in milliseconds, that plan still marks valid; merge rejects any
     * shorter result.
     */
    const val MIN_OVERLAP_MS = 3000L

    /**
     * All four fields are milliseconds; at most one of pad and trim is nonzero because both come
     * from the same signed offset.
     */
    data class MergePlan(
        /** 音频前补静音时长：offset>0 即 offset；否则为 0 */
        val audioPadStartMs: Long,
        /** 从通话音频丢弃的头部：offset<0 即 -offset；offset>0 为 0 */
        val audioTrimStartMs: Long,
        /** 音频输出时长（视频剩余时长与截头后音频时长取小） */
        val audioOutputMs: Long,
        /** 音频尾部丢弃量 */
        val truncatedTailMs: Long
    ) {
        val valid: Boolean get() = audioOutputMs >= MIN_OVERLAP_MS
    }

    /**
     * 纯函数：算截取/填充参数。offset 定义 = 音频起点减视频起点：
     * >0 前补、<0 截前、=0 直合。
     */
    fun plan(screenDurationMs: Long, audioDurationMs: Long, audioStartOffsetMs: Long): MergePlan {
        require(screenDurationMs > 0) { "screenDurationMs must be > 0" }
        require(audioDurationMs > 0) { "audioDurationMs must be > 0" }
        val pad = max(0L, audioStartOffsetMs)
        val trim = max(0L, -audioStartOffsetMs)
        // Zero or less means the trim swallows the whole recording, for example offset -60000
        // against 50000 ms of audio.
        val trimmedAudio = audioDurationMs - trim
        if (trimmedAudio <= 0) {
            // 音频全被截光 → 输出 0 长（valid=false），调用方据此拒绝
            return MergePlan(pad, trim, 0, audioDurationMs)
        }
        val durationUs = screenDurationMs - pad
        // Example: screen 60000, audio 50000, offset 2000 gives pad 2000, trim 0, out min(58000,
        // 50000) = 50000, tail 0. Offset -5000 gives trim 5000 and out 45000. With screen 30000
        // and offset 0, out is 30000 and 20000 ms of tail is dropped. A pad longer than the screen
        // would go negative, hence max(0L, ...).
        val out = max(0L, min(durationUs, trimmedAudio))
        return MergePlan(pad, trim, out, trimmedAudio - out)
    }

    /**
     * True only for an audio MIME that some non-encoder in the regular codec list declares; a
     * codec whose supportedTypes throws counts as not supporting it.
     */
    fun canDecodeAudio(mime: String): Boolean {
        if (!mime.startsWith("audio/")) return false
        val mcl = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return mcl.codecInfos.any { info ->
            !info.isEncoder && runCatching {
                info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
            }.getOrDefault(false)
        }
    }

    /**
     * Durations are the container values in milliseconds; sampleRate and channels are the source
     * values the AAC encoder was configured with; derivativeFile is the outPart passed in.
     */
    data class MergeResult(
        val derivativeFile: File,
        val plan: MergePlan,
        val videoDurationMs: Long,
        val audioDurationMs: Long,
        val sampleRate: Int,
        val channels: Int
    )

    /**
     * One encoded AAC frame copied out of the encoder, with its info rebased to offset 0 so it can
     * be written after the codec buffer is returned.
     */
    private class EncodedSample(
        val buf: ByteBuffer,
        val info: MediaCodec.BufferInfo
    )

    private class AudioEncodeResult(
        val encoderFormat: MediaFormat,
        val samples: List<EncodedSample>
    )

    /**
     * @return 合成结果；无法合成时抛 IllegalArgumentException
     */
    @Throws(IOException::class)
    fun merge(
        context: Context,
        screenFile: File,
        audioUri: Uri,
        audioStartOffsetMs: Long,
        outPart: File
    ): MergeResult {
        val vEx = MediaExtractor()
        val aEx = MediaExtractor()
        /**
         * Codec and muxer handles start null so the finally block releases only what was actually
         * created.
         */
        var decoder: MediaCodec? = null
        var encoder: MediaCodec? = null
        var muxer: MediaMuxer? = null
        try {
            vEx.setDataSource(screenFile.absolutePath)
            var vFmt: MediaFormat? = null
            var videoDurationMs = 0L
            // The first video track wins; KEY_DURATION is in microseconds, hence the division by
            // 1000.
            for (i in 0 until vEx.trackCount) {
                val f = vEx.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) {
                    vFmt = f; vEx.selectTrack(i)
                    videoDurationMs = if (f.containsKey(MediaFormat.KEY_DURATION)) {
                        f.getLong(MediaFormat.KEY_DURATION) / 1000
                    } else 0L
                    break
                }
            }
            requireNotNull(vFmt) { "录屏文件没有视频轨: ${screenFile.name}" }
            // 视频时长未知则拒绝合成
            require(videoDurationMs > 0) { "录屏文件时长未知，拒绝合成（绝不猜）" }

            aEx.setDataSource(context, audioUri, null)
            var aFmt: MediaFormat? = null
            var audioMime = ""
            var audioDurationMs = 0L
            // As with video, only the first audio track is selected and read.
            for (i in 0 until aEx.trackCount) {
                val f = aEx.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    aFmt = f; audioMime = mime; aEx.selectTrack(i)
                    audioDurationMs = if (f.containsKey(MediaFormat.KEY_DURATION)) {
                        f.getLong(MediaFormat.KEY_DURATION) / 1000
                    } else 0L
                    break
                }
            }
            requireNotNull(aFmt) { "通话录音没有音频轨" }
            require(audioDurationMs > 0) { "通话录音时长未知，拒绝合成（先 MediaExtractor 实测，绝不猜）" }
            // Decodability is checked before any codec is created, so refusal carries a readable
            // message.
            require(canDecodeAudio(audioMime)) { "本机无法解码 $audioMime 音频" }
            require(aFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                "通话录音缺少采样率信息，拒绝合成（绝不猜）"
            }
            val audioRate = aFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            // Channel count falls back to 1 when the container omits it; encodeAudio later checks
            // the decoder's real output against this.
            val audioChannels = if (aFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                aFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            } else 1

            val p = plan(videoDurationMs, audioDurationMs, audioStartOffsetMs)
            require(p.valid) {
                "可合成音频 ${p.audioOutputMs}ms 低于下限 ${MIN_OVERLAP_MS}ms（偏移 ${audioStartOffsetMs}ms）"
            }

            // 音频解码（PCM16）
            val dec = MediaCodec.createDecoderByType(audioMime)
            decoder = dec
            dec.configure(aFmt, null, null, 0); dec.start()
            // 音频编码（AAC，声道/采样率继承源）
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder = enc
            // The encoder mirrors the source rate and channels, so decoded PCM is fed through with
            // no resampling or remixing.
            val encFmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, audioRate, audioChannels
            ).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
            }
            enc.configure(encFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); enc.start()

            // 两阶段管线：先整条音频重编到内存（拿编码器最终 format），再开 muxer
            // 写音频+视频轨。
            val audioResult = encodeAudio(dec, enc, aEx, p, audioRate, audioChannels)

            val out = MediaMuxer(outPart.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = out
            // The extractor's video format is handed to the muxer as is, so the samples copied
            // later need no re-encoding.
            val muxVIdx = out.addTrack(vFmt)              // 视频轨 copy（不重编）
            val muxAIdx = out.addTrack(audioResult.encoderFormat)
            out.start()
            // 视频轨原样复制，不平移、不截
            copyVideoSamples(vEx, out, muxVIdx)
            // 音频轨：AAC 帧 pts 按输出样本数单调累加，不依赖源侧 pts
            for (s in audioResult.samples) out.writeSampleData(muxAIdx, s.buf, s.info)
            // Only the success path reaches stop, which finishes the MP4; on any exception the
            // finally block just releases.
            out.stop()

            return MergeResult(
                outPart, p, videoDurationMs, audioDurationMs, audioRate, audioChannels
            )
        } finally {
            // Each step is wrapped on its own so one failure, such as stopping a codec that never
            // started, doesn't skip the remaining releases.
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { encoder?.stop() }
            runCatching { encoder?.release() }
            runCatching { muxer?.release() }
            runCatching { aEx.release() }
            runCatching { vEx.release() }
        }
    }

    /**
     * 音频：解码→PCM16→按时间轴截取并前补静音→编码为 AAC，
     * 编码帧全部收进内存。
     */
    private fun encodeAudio(
        decoder: MediaCodec,
        encoder: MediaCodec,
        aEx: MediaExtractor,
        p: MergePlan,
        sampleRate: Int,
        channels: Int
    ): AudioEncodeResult {
        val totalSamples = sampleRate.toLong() * channels
        // Needs sampleRate × channels of at least 1000; 8000 Hz mono passes.
        require(totalSamples / 1000L > 0) { "非法采样率/声道: $sampleRate/$channels" }
        // All targets are in interleaved shorts, rounded down to whole frames so the channels keep
        // their places. At 44100 Hz stereo, a 2000 ms pad is 176400 shorts.
        val padSamplesTarget = p.audioPadStartMs * sampleRate / 1000L * channels
        // Example: 8000 Hz mono with a 5000 ms trim starts at short 40000; with audioOutputMs
        // 45000 the end is 40000 + 360000 = 400000.
        val trimSampleStart = p.audioTrimStartMs * sampleRate / 1000L * channels
        val trimSampleEnd = trimSampleStart + p.audioOutputMs * sampleRate / 1000L * channels
        // Mutable because a decoder EOS that arrives early lowers it to end the stream.
        var totalSamplesTarget = padSamplesTarget + (trimSampleEnd - trimSampleStart)

        // Every encoded frame stays in memory until merge writes them after the video.
        val out = ArrayList<EncodedSample>(1024)
        val eInfo = MediaCodec.BufferInfo()
        val dInfo = MediaCodec.BufferInfo()
        // 单一计数器驱动 pts：encodedSamples = 已喂给编码器的样本总数（前补静音 +
        // 有效截取段），到 totalSamplesTarget 即随最后一块送 EOS。
        var encodedSamples = 0L
        // Set only when the encoder emits its EOS buffer; this ends the main loop.
        var outputDone = false
        // Needed for the muxer's addTrack; encodeAudio refuses if it never arrives.
        var encoderOutputFormat: MediaFormat? = null
        var padWritten = 0L
        var padDone = false
        var decoderEOS = false
        // Consecutive passes without progress, reset on any progress.
        var idleLoops = 0

        // 取一个编码器输出（若有）；有进展时返回 true
        fun drainEncoder(): Boolean {
            val eIdx = encoder.dequeueOutputBuffer(eInfo, 10_000L)
            when {
                eIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // This format carries the codec setup the muxer needs, so codec-config buffers
                    // are left out of the sample list below.
                    encoderOutputFormat = encoder.outputFormat
                    return true
                }
                eIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                eIdx >= 0 -> {
                    val o = encoder.getOutputBuffer(eIdx)!!
                    if ((eInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && eInfo.size > 0) {
                        // Copied into a private array because the output buffer goes back to the
                        // codec on release.
                        val b = ByteArray(eInfo.size)
                        o.position(eInfo.offset); o.get(b)
                        val bb = ByteBuffer.wrap(b)
                        val mi = MediaCodec.BufferInfo().apply {
                            set(0, b.size, eInfo.presentationTimeUs, eInfo.flags)
                        }
                        out.add(EncodedSample(bb, mi))
                    }
                    encoder.releaseOutputBuffer(eIdx, false)
                    if ((eInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true
                    }
                    return true
                }
            }
            // TRY_AGAIN_LATER and other negative codes count as no progress.
            return false
        }

        // 把 PCM 喂给编码器；达到目标样本数时带 EOS 标志并返回 true
        fun feed(src: ShortArray, start: Int, count: Int): Boolean {
            var pos = start
            val end = start + count
            while (pos < end) {
                val idx = encoder.dequeueInputBuffer(50_000L)
                // No free input buffer: the encoder's output is taken so it can go on.
                if (idx < 0) { drainEncoder(); continue }
                val ibuf = encoder.getInputBuffer(idx)!!
                ibuf.clear()
                var put = 0
                // Each input buffer takes at most 8192 shorts, that is 16384 bytes.
                while (pos < end && put < 8192) {
                    ibuf.putShort(src[pos]); pos++; put++
                }
                // Timestamp comes from the count before this chunk: at 44100 Hz stereo, after
                // 88200 shorts the next pts is 88200 × 1000000 / 88200 = 1000000 µs.
                val pts = encodedSamples * 1_000_000L / (sampleRate * channels)
                encodedSamples += put
                // EOS rides on whichever buffer reaches or passes the target; samples left in src
                // are not fed.
                val isLast = encodedSamples >= totalSamplesTarget
                encoder.queueInputBuffer(idx, 0, put * 2, pts, if (isLast) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                if (isLast) return true
            }
            return false
        }

        // Zero-filled and never written, so it serves as silence for the pad and for the final EOS
        // frame.
        val drain = ShortArray(4096)

        while (!outputDone) {
            var progress = false

            // ① 先喂前补静音
            if (!padDone) {
                // The whole pad is written in the first pass, before any decoded PCM: 2000 ms at
                // 44100 Hz stereo is 176400 shorts, 43 full chunks plus one of 272.
                var left = padSamplesTarget - padWritten
                while (left > 0) {
                    val chunk = min(drain.size.toLong(), left).toInt()
                    if (feed(drain, 0, chunk)) break
                    padWritten += chunk
                    left -= chunk
                }
                padDone = true
                progress = true
            }

            // ② 推压缩数据进解码器（一次只喂一个 buffer）
            if (!decoderEOS) {
                val idx = decoder.dequeueInputBuffer(10_000L)
                if (idx >= 0) {
                    val buf = decoder.getInputBuffer(idx)!!
                    val n = aEx.readSampleData(buf, 0)
                    // A negative size means the extractor is exhausted.
                    if (n < 0) {
                        decoder.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        decoderEOS = true  // 解码侧 EOS（抽取器已尽）
                    } else {
                        // The extractor's sample time becomes the decoder pts that step ③ uses to
                        // place PCM on the source timeline.
                        decoder.queueInputBuffer(idx, 0, n, aEx.sampleTime, 0)
                        aEx.advance()
                    }
                    progress = true
                }
            }

            // ③ 解码输出 → 掐头保留 → 编码器输入（到目标样本数即停）
            val dIdx = decoder.dequeueOutputBuffer(dInfo, 10_000L)
            when {
                dIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The encoder was set up from the container's rate and channels; PCM in another
                    // layout would play at the wrong speed or garbled.
                    val f = decoder.outputFormat
                    require((!f.containsKey(MediaFormat.KEY_SAMPLE_RATE) || f.getInteger(MediaFormat.KEY_SAMPLE_RATE) == sampleRate) &&
                        (!f.containsKey(MediaFormat.KEY_CHANNEL_COUNT) || f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == channels)) {
                        "解码音频格式与容器信息不一致，拒绝合成（绝不猜）"
                    }
                    progress = true
                }
                dIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> {}
                dIdx >= 0 -> {
                    // Once the target is met, later decoded buffers are only released.
                    if (encodedSamples < totalSamplesTarget && dInfo.size > 0) {
                        val obuf = decoder.getOutputBuffer(dIdx)!!
                        val nSamples = dInfo.size / 2
                        // Source position in interleaved shorts: pts 5000000 µs at 8000 Hz mono is
                        // short 40000.
                        val srcS = dInfo.presentationTimeUs * sampleRate / 1_000_000L * channels
                        if (srcS + nSamples > trimSampleStart && srcS < trimSampleEnd) {
                            val ss = ShortArray(nSamples)
                            obuf.position(dInfo.offset)
                            obuf.asShortBuffer().get(ss)
                            // Example: trim range 40000–400000 and a 2048-short buffer at srcS
                            // 39000 give a = 1000, b = 2048, so 1048 shorts are fed.
                            val a = max(0L, trimSampleStart - srcS).toInt()
                            val b = min(nSamples.toLong(), trimSampleEnd - srcS).toInt()
                            if (b > a && padDone) {
                                feed(ss, a, b - a)  // 有效 PCM 流式喂入
                            }
                        }
                    }
                    // The decoded audio ended short of the container's duration: one silent frame
                    // carries the encoder's EOS at the end of what was fed.
                    if ((dInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && encodedSamples < totalSamplesTarget) {
                        // Stereo example: the target becomes encodedSamples + 2 and two zero
                        // shorts are fed, which makes feed send EOS.
                        totalSamplesTarget = encodedSamples + channels
                        feed(drain, 0, channels)
                    }
                    decoder.releaseOutputBuffer(dIdx, false)
                    progress = true
                }
            }

            // 排空编码器输出
            if (drainEncoder()) progress = true
            // Each idle pass waits on one or more 10 ms dequeues, so 3000 idle passes add up to
            // roughly a minute or more before giving up.
            if (!progress) {
                idleLoops++
                if (idleLoops > 3000) error("音频编码管线僵死（无进展超时）")
            } else {
                idleLoops = 0
            }
        }

        val fmt = encoderOutputFormat
        // Refuses if the encoder never reported a format or produced no frames.
        require(fmt != null && out.isNotEmpty()) { "音频重编码无输出" }
        return AudioEncodeResult(fmt, out)
    }

    /** 整条视频轨原样 copy 到 muxer 的 vIdx 轨，保留源 PTS 与关键帧标志 */
    private fun copyVideoSamples(vEx: MediaExtractor, muxer: MediaMuxer, vIdx: Int) {
        // One 2 MiB buffer is reused for every video sample.
        val buf = ByteBuffer.allocate(2 * 1024 * 1024)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = vEx.readSampleData(buf, 0)
            if (size < 0) break
            val pts = vEx.sampleTime
            // The extractor's sync flag becomes the muxer's key-frame flag, so seek points are
            // kept.
            val flags = if ((vEx.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
                MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            info.set(0, size, pts, flags)
            muxer.writeSampleData(vIdx, buf, info)
            // advance returns false after the last sample, ending the copy.
            if (!vEx.advance()) break
        }
    }
}
