/*
 * Decides whether a probed media file can be played by the device's own decoders or must be
 * transcoded by the PC. It maps ffprobe codec names to MediaCodec MIME types and checks them
 * against a process-wide cache of the device's decoder types, which is filled on the first check.
 * decide() combines the first video stream and all audio streams into a RouteDecision with a
 * reason and a default audio track. The other functions build the compat-stream URL, read the
 * token back out of it, check the JWT issue time for staleness, and format audio track labels.
 */
package vip.yandao.shuziguajia.ui.player

import android.media.MediaCodecList
import android.util.Base64

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

import org.json.JSONObject

import vip.yandao.shuziguajia.api.MediaProbeInfo
import vip.yandao.shuziguajia.api.ProbeStream

/**
 * 用安卓内置 MediaCodec 做**解码能力探测**，把"本机能不能播这个片"前置成一次判定：
 *  - [decide] 拿 probe 出的流信息逐条查 `MediaCodecList`，得出「L0 本机直连 / L2 电脑转码」
 *    以及默认应选哪条音轨。
 *  - [buildCompatUrl] 产出电脑端 compat-stream URL。
 */
object PlayerEngineAdapter {

    /** 路由决策：本机直连还是电脑转码 + 默认音轨 */
    data class RouteDecision(
        val route: String,                 // "L0" 本机直连 | "L2" 电脑实时转码
        val reason: String,                // 一句中文判据
        val videoPlayable: Boolean,
        val audioPlayable: Boolean,
        val noAudioTrack: Boolean,         // 压根没音轨
        val unsupportedAudioCodecs: List<String>,
        val defaultAudioTrack: Int,        // 自动选定的(0基)音轨索引，默认 0
    )

    // ffprobe codec 名 → 安卓 MediaCodec MIME
    private val VIDEO_MIME = mapOf(
        "h264" to "video/avc", "hevc" to "video/hevc",
        "vp8" to "video/x-vnd.on2.vp8", "vp9" to "video/x-vnd.on2.vp9",
        "av1" to "video/av01", "mpeg4" to "video/mp4v-es",
        "mpeg2video" to "video/mpeg2", "theora" to "video/x-vnd.on2.theora",
    )
    /**
     * wmapro and wmav2 share one MIME, as do truehd and mlp, so both names pass or fail together.
     */
    private val AUDIO_MIME = mapOf(
        "aac" to "audio/mp4a-latm", "mp3" to "audio/mpeg", "flac" to "audio/flac",
        "opus" to "audio/opus", "vorbis" to "audio/vorbis", "alac" to "audio/mp4a-alac",
        "ac3" to "audio/ac3", "eac3" to "audio/eac3", "dts" to "audio/vnd.dts",
        "truehd" to "audio/truehd", "mlp" to "audio/truehd",
        "wmapro" to "audio/x-ms-wma", "wmav2" to "audio/x-ms-wma",
        "amr_nb" to "audio/3gpp",
    )
    /** 环绕声类音频编码 — 用于在判定结果里列出这类音轨编码 */
    val SPECIAL_AUDIO = setOf("ac3", "eac3", "dts", "truehd", "mlp")

    /**
     * Stays null until the first supportedMimes call, then is kept for the process; a set left
     * empty by a failed enumeration is cached too.
     */
    private var codecCache: Set<String>? = null

    /** 本机全部可解码 MIME（进程内缓存；只枚举解码器省点）。 */
    private fun supportedMimes(): Set<String> {
        codecCache?.let { return it }
        val set = LinkedHashSet<String>()
        // The outer runCatching keeps whatever types were gathered before a failure; the inner one
        // skips only a codec whose types cannot be read.
        runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.forEach { info ->
                if (!info.isEncoder) {
                    runCatching {
                        // Lowercased so lookups match the lowercase MIME strings in the maps.
                        info.supportedTypes.forEach { set.add(it.lowercase()) }
                    }
                }
            }
        }
        codecCache = set
        return set
    }

    /** 单条流是否本机可解（未知 codec → 判不可解） */
    fun canDecode(codec: String?, isVideo: Boolean): Boolean {
        val c = codec?.lowercase()?.trim() ?: return false
        // Any "pcm_" audio codec counts as decodable without a MIME lookup.
        if (!isVideo && c.startsWith("pcm_")) return true
        // A codec name missing from the map returns false before the device list is consulted.
        val mime = (if (isVideo) VIDEO_MIME else AUDIO_MIME)[c] ?: return false
        return supportedMimes().contains(mime)
    }

    /** 核心判定：本机直连还是电脑转码，以及默认音轨。 */
    fun decide(probe: MediaProbeInfo?): RouteDecision {
        if (probe == null) {
            // 没 probe → 按 L0 尝试，不选轨
            return RouteDecision("L0", "", true, true, false, emptyList(), 0)
        }
        val vs = probe.video.firstOrNull()
        // Only the first video stream is checked; a file with no video stream counts as playable.
        val videoPlayable = vs == null || canDecode(vs.codec, true)
        val noAudioTrack = probe.audio.isEmpty()
        // One decodable track is enough, e.g. tracks [dts, aac] on a device with an AAC decoder
        // give true.
        val audioPlayable = noAudioTrack || probe.audio.any { canDecode(it.codec, false) }
        // Lists only surround codecs present in the file, whether or not the device decodes them,
        // so it can be empty while audioPlayable is false.
        val unsupp = probe.audio.map { it.codec.lowercase() }
            .filter { it in SPECIAL_AUDIO }.distinct()
        // 默认轨：优先中文，其次第一条
        val prefIdx = probe.audio.indexOfFirst { it.language.startsWith("zh", true) || it.language.startsWith("chi", true) }
        val defaultTrack = if (prefIdx >= 0) prefIdx else 0

        val route: String
        val reason: String
        // Order matters: both playable gives L0, both failing is caught before the video-only
        // case, and the else branch is therefore video playable with no decodable audio.
        when {
            videoPlayable && audioPlayable -> {
                route = "L0"
                // With no video stream the reason shows "音频" instead of a codec.
                reason = "本机可直接解码（${vs?.codec?.uppercase() ?: "音频"}直连播放）"
            }
            !videoPlayable && !audioPlayable -> {
                route = "L2"
                reason = "视频 ${vs?.codec?.uppercase()} 与音轨 ${unsupp.firstOrNull()?.uppercase() ?: "?"} 本机均不可解 → 电脑实时转码（H.264+AAC）"
            }
            !videoPlayable -> {
                route = "L2"
                reason = "视频 ${vs?.codec?.uppercase()}（${vs?.width}×${vs?.height}）本机不可解 → 电脑实时转 H.264（音频照原样）"
            }
            else -> {
                // 视频可解，但音轨里没有一条可解 → 画面不转码，只把音轨转成 AAC
                route = "L2"
                reason = "音轨 ${unsupp.joinToString("/").uppercase()} 本机不可解 → 电脑实时转 AAC（画面不转码，零损耗）"
            }
        }
        return RouteDecision(route, reason, videoPlayable, audioPlayable, noAudioTrack, unsupp, defaultTrack)
    }

    // ───────── compat-stream URL ─────────

    /** 拼电脑端 compat-stream 地址：token + audioTrack(0基，限 0..8)，ss 大于 0.5 秒时带上起播位置。 */
    fun buildCompatUrl(
        pcBase: String, assetId: Long, token: String, audioTrack: Int,
        ssSec: Double?,
    ): String {
        // Trims trailing slashes so the path joins with one slash; audioTrack 12 is sent as 8 and
        // -1 as 0.
        val sb = StringBuilder(pcBase.trimEnd('/'))
            .append("/api/mobile/media/").append(assetId).append("/compat-stream")
            .append("?token=").append(URLEncoder.encode(token, "UTF-8"))
            .append("&audioTrack=").append(audioTrack.coerceIn(0, 8))
        // Start positions of 0.5 s or less are omitted; 12.3456 is sent as "12.346", with a dot in
        // every locale.
        if (ssSec != null && ssSec > 0.5) sb.append("&ss=").append("%.3f".format(Locale.ROOT, ssSec))
        return sb.toString()
    }

    /** 从 compat-stream URL 解析回那把"原始 JWT"（URL 里 token 是编码过的）。 */
    fun tokenOf(url: String): String? {
        // Takes the first token parameter, up to the next '&'; no match returns null.
        val m = Regex("[?&]token=([^&]+)").find(url) ?: return null
        return URLDecoder.decode(m.groupValues[1], "UTF-8")
    }

    /** 解 JWT payload 取 iat（epoch 秒）；解析失败返回 0。 */
    fun jwtIssuedAt(token: String?): Long {
        if (token.isNullOrEmpty()) return 0
        return runCatching {
            // The payload is the second dot-separated segment; a token without a dot throws, and
            // the result falls back to 0.
            val part = token.split(".")[1]
            // JWT segments are URL-safe Base64 without padding, hence these flags.
            val json = String(Base64.decode(part, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
            JSONObject(json).optLong("iat", 0)
        }.getOrDefault(0L)
    }

    /** 这把 token 是否"可能已过期"：iat 比现在早 > [maxAgeSec] 秒就算旧；取不到 iat 也算旧。 */
    fun tokenStale(token: String?, maxAgeSec: Long = 480): Boolean {
        val iat = jwtIssuedAt(token)
        // An iat of 0 covers a missing token, a missing claim and a parse failure, all treated as
        // stale.
        if (iat <= 0) return true
        val nowSec = System.currentTimeMillis() / 1000
        // With the default 480 s, iat 1000 and now 1500 give 500 > 480, so stale.
        return nowSec - iat > maxAgeSec
    }

    /** 音轨中文展示名：标题/语言/序号，后缀 codec 与声道，如 "ENG（AAC · 立体声）"。 */
    fun audioLabel(s: ProbeStream, idx: Int): String {
        val ch = when (s.channels) {
            // Null or 0 channels give no channel text; 6 gives "6声道".
            1 -> "单声道"; 2 -> "立体声"; null, 0 -> ""; else -> "${s.channels}声道"
        }
        // Falls back from title to uppercase language to a 1-based number, so idx 0 gives "音轨 1".
        val head = s.title?.takeIf { it.isNotBlank() } ?: s.language?.uppercase()?.takeIf { it.isNotBlank() } ?: "音轨 ${idx + 1}"
        val codec = s.codec.uppercase()
        val tail = listOfNotNull(codec.takeIf { it.isNotBlank() }, ch.takeIf { it.isNotBlank() }).joinToString(" · ")
        // With neither codec nor channel text the label is the head alone, without brackets.
        return if (tail.isNotBlank()) "$head（$tail）" else head
    }
}
