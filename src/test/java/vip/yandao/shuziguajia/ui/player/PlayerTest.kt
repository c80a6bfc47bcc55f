package vip.yandao.shuziguajia.ui.player

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.lifecycle.ViewModelStore
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.yandao.shuziguajia.Pc
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.onIo
import vip.yandao.shuziguajia.playingUri
import vip.yandao.shuziguajia.replace
import vip.yandao.shuziguajia.waitForText
import vip.yandao.shuziguajia.store.PlaybackProgress
import java.io.File
import java.net.ServerSocket

/** The player: opened from search as a user does, and its jobs through the merged view model. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() { freshInstall(); Pc.pairNow() }

    /**
     * The view models a test made. Clearing them at its end cancels their work: a DataStore edit
     * they left queued would wait for this test's main looper, which the next test no longer runs.
     */
    private val store = ViewModelStore()

    private fun newVm() = PlayerViewModel(app).also { store.put("vm${System.nanoTime()}", it) }

    @After fun tearDown() { store.clear(); settleStore() }

    private fun uri(p: ExoPlayer?) = p?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()

    /** A PC item as search hands it to the player: id, name, stream path with its file token. */
    private fun pcItem(name: String): Triple<Long, String, String> = runBlocking {
        val p = app.settings.pairing.first()
        val hit = app.api.search(p.pcUrl!!, p.deviceToken!!, name).results.first { it.fileName == name }
        Triple(hit.id, hit.requestUrl, Regex("token=([^&]+)").find(hit.requestUrl)!!.groupValues[1])
    }

    private fun openPc(name: String, token: String? = null): PlayerViewModel {
        val (id, url, tok) = pcItem(name)
        return newVm().also { it.open("pc", id, name, url, token ?: tok) }
    }

    @Test fun playFromSearchOpensThePcStreamWithItsSubtitle() {
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("search_hint"))
            rule.onNode(hasSetTextAction()).performClick()
            rule.replace(en.t("search_hint"), "movie")
            rule.onNode(hasSetTextAction()).performImeAction()
            rule.click(en.t("play"))
            rule.waitForText("holiday movie.mp4")
            awaitMain { scenario.playingUri().startsWith(Pc.url) }
            val id = pcItem("holiday movie.mp4").first
            Pc.awaitLog("127.0.0.1 \"GET /api/mobile/media/$id/sub/0")
            Pc.awaitLog("127.0.0.1 \"GET /api/mobile/media/$id/probe")
        }
    }

    @Test fun localAndUrlItemsPlayTheirOwnAddress() {
        val vm = newVm()
        vm.open("url", 0, "radio", "${Pc.url}/nowhere.mp3", null)
        awaitMain { uri(vm.player) == "${Pc.url}/nowhere.mp3" }
        val local = newVm()
        local.open("local", 7, "clip", "content://media/external/video/media/7", null)
        awaitMain { uri(local.player) == "content://media/external/video/media/7" }
    }

    @Test fun resumePromptThenProgressAndHistorySavedOnLeave() {
        val (id, _, _) = pcItem("holiday movie.mp4")
        onIo { app.settings.saveProgress("pc:$id", 90_000, 600_000) }
        val vm = openPc("holiday movie.mp4")
        awaitMain { vm.state.value.resumePromptMs == 90_000L && vm.player != null }
        vm.resumeFromPrompt()
        awaitMain { vm.state.value.resumePromptMs == null }
        vm.state.value = vm.state.value.copy(positionMs = 42_000, durationMs = 600_000)
        store.clear()
        awaitMain { runBlocking { app.settings.watchHistory.first() }.isNotEmpty() }
        val saved: PlaybackProgress? = runBlocking { app.settings.loadProgress("pc:$id") }
        assertEquals(42_000L, saved?.positionMs)
        val h = runBlocking { app.settings.watchHistory.first() }.first()
        assertEquals("pc:$id", h.key)
        assertEquals("pc", h.kind)
    }

    @Test fun controlsReachThePlayer() {
        val vm = newVm()
        vm.open("url", 0, "radio", "${Pc.url}/nowhere.mp3", null)
        awaitMain { vm.player != null }
        vm.setSpeed(1.5f)
        vm.setVolumeBoost(0.5f)
        vm.setAudioOffset(300)
        assertEquals(1.5f, vm.player!!.playbackParameters.speed)
        assertEquals(0.5f, vm.player!!.volume)
        assertEquals(300, vm.audioOffset.offsetMs)
        vm.seekBy(10_000)
        assertEquals(10_000L, vm.player!!.currentPosition)
        awaitMain { runBlocking { app.settings.playerPrefs.first() } == Triple(1.5f, 0L, 300L) }
    }

    @Test fun compatStreamRouteAndThePcsAudioTrack() {
        val vm = openPc("holiday movie.mp4")
        awaitMain { vm.state.value.pcAudioTracks.size == 2 }
        vm.switchEngine("L2")
        awaitMain { uri(vm.player).contains("/compat-stream") && uri(vm.player).contains("audioTrack=0") }
        vm.selectPcAudioTrack(1)
        awaitMain { uri(vm.player).contains("audioTrack=1") }
        assertEquals("L2", vm.state.value.engineRoute)
        vm.switchEngine("L0")
        awaitMain { uri(vm.player).contains("/stream?") }
    }

    @Test fun externalSubtitleOffsetAndDriftAreRemembered() {
        val vm = openPc("holiday movie.mp4")
        awaitMain { vm.state.value.selectedTextTrack == "ext-0" }
        awaitMain { vm.player?.currentMediaItem?.localConfiguration?.subtitleConfigurations?.isNotEmpty() == true }
        vm.setSubOffset(45_000)
        assertEquals(30_000L, vm.state.value.subOffsetMs)
        vm.applySubDrift(1.0, 2.0, 3.0, 4.1)
        val drift = vm.state.value.subDrift
        assertNotNull(drift)
        assertEquals(1.05, drift!!.scale, 1e-9)
        awaitMain { runBlocking { app.settings.loadSubDrift("pc:${vm.state.value.source!!.assetId}") } != null }
        vm.applySubDrift(1.0, 2.0, 1.5, 2.5)
        assertTrue(vm.state.value.subDriftError!!.contains("≥ 1 秒"))
    }

    @Test fun aSubtitleThatDoesNotParseIsReported() {
        File(Pc.media, "holiday movie.mp4").copyTo(File(Pc.media, "broken clip.mp4"), overwrite = true)
        File(Pc.media, "broken clip.srt").writeText("this is not a subtitle\n")
        val vm = openPc("broken clip.mp4")
        awaitMain { vm.state.value.selectedTextTrack == "ext-0" }
        vm.captureSubAnchor("A")
        assertEquals("字幕解析失败，无法定位条目", vm.state.value.subDriftError)
    }

    @Test fun pcJobEndsAmongTheVersionsAndPlays() {
        val vm = openPc("holiday movie.mp4")
        awaitMain { vm.state.value.source != null }
        vm.sendPcJob("MEDIA_EXTRACT_AUDIO", mapOf("format" to "mp3"))
        awaitMain(40_000) { vm.state.value.rescueStatus == "done" && vm.state.value.versions.size >= 2 }
        val derived = vm.state.value.versions.first { !it.isOriginal }
        vm.selectVersion(derived)
        awaitMain { uri(vm.player).contains("/media/${derived.id}/stream") }
    }

    @Test fun rescueScanShowsTheChecksAndAppliesItsSuggestions() {
        val vm = openPc("holiday movie.mp4")
        awaitMain { vm.state.value.source != null }
        vm.runRescue()
        awaitMain(40_000) { vm.state.value.rescueStatus == "done" }
        assertNotNull(vm.state.value.rescueSuggestions)
        vm.applyRescue()
        awaitMain { vm.state.value.rescueApplied }
    }

    @Test fun aStaleTokenIsRenewedThroughLink() {
        val vm = openPc("holiday movie.mp4", token = "no-iat-token")
        awaitMain { vm.state.value.source != null }
        vm.loadVersions()
        awaitMain { vm.state.value.versions.isNotEmpty() }
        Pc.awaitLog("127.0.0.1 \"GET /api/mobile/media/${vm.state.value.source!!.assetId}/link")
    }

    @Test fun anUnreachablePcShowsOfflineAndRetryClearsIt() {
        val closed = ServerSocket(0).use { it.localPort }
        val vm = newVm()
        vm.open("url", 0, "x", "http://127.0.0.1:$closed/api/mobile/media/1/stream?token=t", null)
        awaitMain(30_000) { vm.state.value.pcOffline && vm.state.value.error != null }
        vm.clearError()
        assertEquals(null, vm.state.value.error)
    }
}
