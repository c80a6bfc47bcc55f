package vip.yandao.shuziguajia.ui.player

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import vip.yandao.shuziguajia.MainActivity
import vip.yandao.shuziguajia.Pc
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.onIo
import vip.yandao.shuziguajia.player
import vip.yandao.shuziguajia.playingUri
import vip.yandao.shuziguajia.replace
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.store.WatchHistoryEntry
import vip.yandao.shuziguajia.waitForText
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Locale

/** The player, opened as a user opens it, and each of its jobs from its screen's own controls. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = appComposeRule()

    /** A phone decodes the PC's H.264 and AAC itself, so the player starts on the direct route. */
    @Before fun setUp() {
        freshInstall()
        Pc.pairNow()
        listOf("video/avc", "audio/mp4a-latm").forEach { mime ->
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            if (mime.startsWith("video")) caps.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("phone.$mime").setCapabilities(caps.build()).build())
        }
    }

    @After fun tearDown() = settleStore()

    /** The PC's id of [name], as its search gives it. */
    private fun pcId(name: String): Long = runBlocking {
        val p = app.settings.pairing.first()
        app.api.search(p.pcUrl!!, p.deviceToken!!, name).results.first { it.fileName == name }.id
    }

    /** Searches the PC for [query] and plays its result, as a user does. */
    private fun playFromSearch(query: String): ActivityScenario<MainActivity> {
        val scenario = launchApp(cloud = null)
        rule.click(en.t("try_local"))
        rule.click(en.t("search_hint"))
        rule.onNode(hasSetTextAction()).performClick()
        rule.replace(en.t("search_hint"), query)
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.click(en.t("play"))
        until { scenario.playingUri().startsWith(Pc.url) }
        return scenario
    }

    /** Plays a PC item last played from [uri] (a stream address with its file token) from home's continue-watching row. */
    private fun continueWatching(id: Long, uri: String): ActivityScenario<MainActivity> {
        onIo { app.settings.addWatchHistory(WatchHistoryEntry("pc:$id", "holiday movie.mp4", uri, "pc", 1_000, 60_000, System.currentTimeMillis())) }
        val scenario = launchApp(cloud = null)
        rule.click(en.t("try_local"))
        rule.click("holiday movie.mp4")
        until { scenario.player() != null }
        return scenario
    }

    /**
     * Presses the [n]-th chip under the seek bar (1 speed, 2 subtitles, 3 audio, 4 quality,
     * 5 rescue); their labels are blank, so they go by place after "+10s". The controls hide while
     * playing: a tap on the picture brings them back.
     */
    private fun chip(n: Int) {
        if (rule.onAllNodes(hasText("+10s")).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasClickAction()).onFirst().performClick()
        val clickable = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val seek = clickable.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "+10s" } }
        val id = clickable[seek + n].id
        rule.onNode(SemanticsMatcher("chip $n") { it.id == id }).performClick()
    }

    /** Waits until [done], while both the screen and the main looper (with its clock) run on. */
    private fun until(done: () -> Boolean) = rule.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /** [until] the screen shows [text]; a wait whose clock also lets the player's own timers run. */
    private fun untilShown(text: String, substring: Boolean = false) =
        until { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** The seeks the player on screen is given from now on, each from and to a position in ms. */
    private fun ActivityScenario<MainActivity>.seeks(): List<Pair<Long, Long>> {
        val seeks = mutableListOf<Pair<Long, Long>>()
        player()!!.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += old.positionMs to new.positionMs
            }
        })
        return seeks
    }

    /**
     * Brings the open sheet's row that shows [text] into view, once the sheet lists it, and presses
     * it; again where the list recomposed the row away in between. The sheet is stepped through
     * item by item with ScrollToIndex, which ends at its last item: performScrollToNode scrolls
     * until the list reports its end, and in this sheet it once scrolled on for minutes.
     */
    private fun row(text: String) = rule.waitUntil(60_000) {
        runCatching {
            val list = rule.onNode(hasScrollToIndexAction())
            var index = 0
            while (rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) list.performScrollToIndex(index++)
            rule.click(text)
        }.isSuccess
    }

    /** The back key: it closes an open sheet first, brings hidden controls back next, then leaves. */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** A slider of the screen, told apart by the top of its range. */
    private fun slider(top: Float) = rule.onAllNodes(SemanticsMatcher("slider to $top") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == top
    }).onLast()

    @Test fun playFromSearchOpensThePcStreamWithItsSubtitle() {
        playFromSearch("movie").use {
            rule.waitForText("holiday movie.mp4")
            val id = pcId("holiday movie.mp4")
            Pc.awaitLog("127.0.0.1 \"GET /api/mobile/media/$id/sub/0")
            Pc.awaitLog("127.0.0.1 \"GET /api/mobile/media/$id/probe")
        }
    }

    @Test fun theResumePromptSeeksAndLeavingSavesProgressAndHistory() {
        val id = pcId("holiday movie.mp4")
        onIo { app.settings.saveProgress("pc:$id", 20_000, 60_000) }
        playFromSearch("movie").use { scenario ->
            val seeks = scenario.seeks()
            rule.waitForText("00:20")
            until { scenario.player()!!.playbackState == Player.STATE_READY }
            rule.click("继续播放")
            until { seeks.isNotEmpty() }
            assertEquals(20_000L, seeks.first().second)
            // A second of watching from there, then back closes nothing open, brings the controls
            // back if they hid, and leaves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            repeat(3) { if (scenario.player() != null) { scenario.back(); rule.waitForIdle() } }
            until { runBlocking { app.settings.watchHistory.first() }.isNotEmpty() }
        }
        assertTrue(runBlocking { app.settings.loadProgress("pc:$id") }!!.positionMs >= 20_000)
        val h = runBlocking { app.settings.watchHistory.first() }.first()
        assertEquals("pc:$id", h.key)
        assertEquals("pc", h.kind)
    }

    @Test fun speedVolumeAudioOffsetAndSeekReachThePlayerFromTheirControls() {
        playFromSearch("movie").use { scenario ->
            chip(1)
            row("1.5×")
            until { scenario.player()!!.playbackParameters.speed == 1.5f }
            scenario.back()
            chip(3)
            slider(2f).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            until { scenario.player()!!.volume == 0.5f }
            row("调正+100")
            scenario.back()
            val seeks = scenario.seeks()
            rule.click("+10s")
            until { seeks.isNotEmpty() }
            assertTrue(seeks.single().let { (from, to) -> to > from })
            until { runBlocking { app.settings.playerPrefs.first() } == Triple(1.5f, 0L, 100L) }
        }
    }

    @Test fun theRouteBannerSwitchesToTheCompatStreamAndTheAudioSheetPicksThePcsTrack() {
        playFromSearch("movie").use { scenario ->
            rule.click("L0 · 直连")
            row("播放引擎 · 电脑转换")
            until { scenario.playingUri().contains("/compat-stream") && scenario.playingUri().contains("audioTrack=0") }
            assertFalse(scenario.playingUri().contains("ss="))
            rule.waitForText("L2 · 电脑兼容流")
            scenario.back()
            chip(3)
            row("ENG（")
            until { scenario.playingUri().contains("audioTrack=1") }
        }
    }

    @Test fun inACommaLocaleTheCompatStreamStartsAtADottedSecondAndIsServed() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            playFromSearch("movie").use { scenario ->
                untilShown("01:00")
                // Half way along the seek bar of the minute-long video.
                slider(1f).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
                untilShown("00:3", substring = true)
                rule.click("L0 · 直连")
                row("播放引擎 · 电脑转换")
                until { scenario.playingUri().contains("ss=") }
                assertTrue(scenario.playingUri(), Regex("&ss=\\d+\\.\\d{3}$").containsMatchIn(scenario.playingUri()))
                // The PC's ffmpeg takes that start: its stream opens with an MPEG-TS packet.
                val head = URL(scenario.playingUri()).openStream().use { it.readNBytes(188) }
                assertEquals(0x47, head.firstOrNull()?.toInt())
            }
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test fun subtitleOffsetAndDriftFromTheSubtitleSheetAreRemembered() {
        val id = pcId("holiday movie.mp4")
        playFromSearch("movie").use { scenario ->
            until { scenario.player()?.currentMediaItem?.localConfiguration?.subtitleConfigurations?.isNotEmpty() == true }
            chip(2)
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("精确毫秒"))
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("45000")
            rule.click("应用")
            // Clamped to 30 s.
            rule.waitForText("字幕时间轴（+30000ms）")
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("校正同步"))
            fun anchor(label: String, i: Int, sec: String) =
                rule.onAllNodes(hasSetTextAction() and hasText(label, substring = false))[i].performTextReplacement(sec)
            anchor("a", 0, "1.0"); anchor("b", 0, "2.0"); anchor("a", 1, "3.0"); anchor("b", 1, "4.1")
            rule.click("校正同步")
            rule.waitForText("已校正：缩放 ×1.050000")
            until { runBlocking { app.settings.loadSubDrift("pc:$id") } != null }
            anchor("a", 0, "1.0"); anchor("b", 0, "2.0"); anchor("a", 1, "1.5"); anchor("b", 1, "2.5")
            rule.click("校正同步")
            rule.waitForText("≥ 1 秒")
        }
    }

    @Test fun aSubtitleThatDoesNotParseIsReported() {
        File(Pc.media, "holiday movie.mp4").copyTo(File(Pc.media, "broken clip.mp4"), overwrite = true)
        File(Pc.media, "broken clip.srt").writeText("this is not a subtitle\n")
        playFromSearch("broken").use { scenario ->
            until { scenario.player()?.currentMediaItem?.localConfiguration?.subtitleConfigurations?.isNotEmpty() == true }
            chip(2)
            row("取A点")
            rule.waitForText("字幕解析失败，无法定位条目")
        }
    }

    @Test fun aPcJobFromTheRescueSheetEndsAmongTheVersionsAndPlays() {
        val id = pcId("holiday movie.mp4")
        playFromSearch("movie").use { scenario ->
            chip(5)
            row("提取 MP3 音轨")
            scenario.back()
            rule.click("L0 · 直连")
            row("holiday movie.audio.mp3")
            until {
                val played = Regex("/media/(\\d+)/stream").find(scenario.playingUri())?.groupValues?.get(1)?.toLong()
                played != null && played != id
            }
        }
    }

    @Test fun thePreflightLineStartsARescueScanWhoseSuggestionsApply() {
        playFromSearch("movie").use {
            chip(5)
            row("单位/匹配受媒体格式与 PC 上传能力影响")
            row("一键应用建议")
            rule.waitForText("建议已应用")
            assertTrue(Pc.log.readLines().any { it.startsWith("TASK") && it.contains("MEDIA_RESCUE_SCAN done") })
        }
    }

    @Test fun anOldTokenFromContinueWatchingIsRenewedThroughLinkForTheCompatStream() {
        val id = pcId("holiday movie.mp4")
        continueWatching(id, "${Pc.url}/api/mobile/media/$id/stream?token=no-iat-token").use { scenario ->
            rule.click("L0 · 直连")
            row("播放引擎 · 电脑转换")
            Pc.awaitLog("127.0.0.1 \"GET /api/mobile/media/$id/link")
            until { scenario.playingUri().contains("/compat-stream") }
            assertFalse(scenario.playingUri().contains("no-iat-token"))
        }
    }

    @Test fun anUnreachablePcShowsOfflineAndRetryPreparesThePlayerAgain() {
        val id = pcId("holiday movie.mp4")
        val closed = ServerSocket(0).use { it.localPort }
        onIo { val p = app.settings.pairing.first(); app.settings.savePairing(p.deviceToken!!, "http://127.0.0.1:$closed", p.pcName!!) }
        continueWatching(id, "http://127.0.0.1:$closed/api/mobile/media/$id/stream?token=t").use { scenario ->
            untilShown("📴 无法连接到电脑")
            var retried = false
            scenario.player()!!.addListener(object : Player.Listener {
                override fun onPlayerErrorChanged(error: PlaybackException?) { if (error == null) retried = true }
            })
            rule.click("重试")
            until { retried }
        }
    }
}
