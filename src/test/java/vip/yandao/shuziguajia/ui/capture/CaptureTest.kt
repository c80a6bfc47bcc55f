package vip.yandao.shuziguajia.ui.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.app.PendingIntent
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.net.Uri
import android.service.quicksettings.IQSService
import android.service.quicksettings.TileService
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import vip.yandao.shuziguajia.MadeFiles
import vip.yandao.shuziguajia.MainActivity
import vip.yandao.shuziguajia.answerNextActivity
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.service.CaptureTileService
import vip.yandao.shuziguajia.service.QuickRecordTileService
import vip.yandao.shuziguajia.service.ScreenRecorderService
import vip.yandao.shuziguajia.service.callcapture.CallType
import vip.yandao.shuziguajia.service.callcapture.CapabilityLevel
import vip.yandao.shuziguajia.service.callcapture.CaptureStrategy
import vip.yandao.shuziguajia.service.callcapture.StrategyStatus
import vip.yandao.shuziguajia.service.callcapture.DeviceCaptureProfile
import vip.yandao.shuziguajia.service.callcapture.CaptureTimelineSynchronizer.SyncStatus
import vip.yandao.shuziguajia.waitForText
import java.io.File
import java.lang.reflect.Proxy
import java.util.zip.ZipFile

/** Evidence capture from the dataos://capture link: the vault, packages, consent, call plan and sync. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @get:Rule val rule = appComposeRule()

    @Before fun setUp() = freshInstall()

    @After fun tearDown() = settleStore()

    /**
     * With autostart=1 the screen asks for screen-capture consent as soon as it opens; the tests
     * that pass 0 only show the screen.
     */
    private fun captureLink(auto: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("dataos://capture?autostart=$auto"))

    /** A screen recording as the recorder leaves it: a file in the vault, started [startedAt]. */
    private fun screenRecording(startedAt: Long, durationMs: Long = 10_000): EvidenceVault.EvidenceItem {
        // Named by the vault with a .part suffix and filled with 20,000 patterned bytes, so the
        // file has a real size and content that is not uniform.
        val part = File(EvidenceVault.dir(app).apply { mkdirs() }, EvidenceVault.newFileName("mp4") + ".part")
        part.writeBytes(ByteArray(20_000) { (it * 31).toByte() })
        // Going by later assertions, the arguments after the MIME type include the duration, audio
        // mode MIC and 7 retention days. The last argument is the start time, which reads back as
        // createdAtObserved.
        return EvidenceVault.add(app, part, "SCREEN_RECORD", "video/mp4", durationMs, "MIC", 7, "dev", "1", startedAt)
    }

    /**
     * Runs verify.sh with sh in the unzipped folder and returns its exit code. The merged output
     * is read to the end first so a full pipe cannot stall the script before waitFor.
     */
    private fun sh(dir: File): Int = ProcessBuilder("sh", "verify.sh").directory(dir).redirectErrorStream(true)
        .start().also { it.inputStream.readBytes() }.waitFor()

    /**
     * Exports a kept item from the screen, unzips the package and expects verify.sh to pass. It
     * then changes one byte of the original and expects the script to fail.
     */
    @Test fun exportedPackagePassesItsVerifierAndFailsOnceAByteChanges() {
        val item = screenRecording(System.currentTimeMillis() - 60_000)
        EvidenceVault.setKeep(app, item.evidenceId, true)
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.waitForText(item.originalFilename)
            rule.click(en.t("cap_export"))
            // The export finishes off the main thread; the main looper runs until a .zip appears
            // in the packages folder.
            awaitMain { EvidenceVault.packagesDir(app).listFiles()?.any { it.name.endsWith(".zip") } == true }
        }
        val zip = EvidenceVault.packagesDir(app).listFiles()!!.first { it.name.endsWith(".zip") }
        val out = File(app.cacheDir, "unzipped").apply { mkdirs() }
        // Entry names become relative paths under out, with their parent folders made, so the
        // package's folder layout is rebuilt as stored.
        ZipFile(zip).use { z -> z.entries().asSequence().forEach { e ->
            File(out, e.name).apply { parentFile!!.mkdirs() }.outputStream().use { o -> z.getInputStream(e).copyTo(o) } } }
        assertTrue(File(out, "verify.ps1").length() > 0)
        assertEquals(0, sh(out))
        val original = File(out, "original/${item.originalFilename}")
        // Adds one to byte 100, wrapping through toByte, so the size stays the same and only the
        // content differs.
        original.writeBytes(original.readBytes().also { it[100] = (it[100] + 1).toByte() })
        assertNotEquals(0, sh(out))
    }

    @Test fun keepUnkeepAndDeleteFromTheList() {
        val item = screenRecording(System.currentTimeMillis() - 60_000)
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.waitForText(item.originalFilename)
            // The whole word: "Play" also stands inside other buttons' texts.
            rule.click(en.t("cap_play"), substring = false)
            // Play hands the file on through a content address whose authority is the app's
            // evidence provider.
            assertEquals("vip.yandao.shuziguajia.evidence", shadowOf(app).nextStartedActivity.data!!.authority)
            rule.click(en.t("cap_keep_set"))
            // Each press is saved asynchronously, so the vault's list is polled after each one.
            awaitMain { EvidenceVault.list(app).first().keep }
            rule.click(en.t("cap_keep"))
            awaitMain { !EvidenceVault.list(app).first().keep }
            // Unkeeping puts the retention back in force.
            assertEquals(7, EvidenceVault.list(app).first().retentionDays)
            rule.click(en.t("cap_delete"))
            awaitMain { EvidenceVault.list(app).isEmpty() }
        }
        // fileFor returns null once the item's file has left the vault.
        assertNull(EvidenceVault.fileFor(app, item.evidenceId))
    }

    @Test fun theAudioModeAndRetentionChosenOnTheScreenAreKept() {
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.click(en.t("cap_mode_mute"))
            rule.click(en.t("cap_days", "30"))
            // Both values are compared in one poll, so the wait ends only when MUTE and 30 are
            // both saved.
            awaitMain { runBlocking { app.settings.captureAudioMode.first() to app.settings.captureRetentionDays.first() } == ("MUTE" to 30) }
        }
    }

    @Test fun autostartAsksForConsentAndARefusalIsSaid() {
        // With RECORD_AUDIO granted, starting goes on to the system's screen-capture consent;
        // cancelling it must show the no-consent error.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launchApp(cloud = null, intent = captureLink("1")).use { scenario ->
            rule.waitForText(en.t("cap_title"))
            // Lets the screen start the consent activity before the test answers it.
            rule.waitForIdle()
            scenario.answerNextActivity(Activity.RESULT_CANCELED, null)
            rule.waitForText(en.t("cap_err_no_consent"))
        }
    }

    @Test fun callPlanFollowsTheCallTypeAndTheFolders() {
        // The call-recording folder is set and the phone's own call recording passed its test.
        runBlocking { app.settings.saveCaptureFolders("content://calls", null) }
        // With the call folder set, a native call recording that passed its test makes the OEM
        // recorder the recommended strategy.
        DeviceCaptureProfile.recordVerified(app, pstnNativeRecord = "TESTED_OK")
        val vm = CaptureViewModel(app)
        // The profile and the folder flag load asynchronously; the plan is read only after both
        // have arrived.
        awaitMain { vm.profile.value != null }
        awaitMain { vm.callFolderSet.value }
        assertEquals(CaptureStrategy.STRATEGY_OEM_NATIVE_CALL_RECORD to StrategyStatus.RECOMMENDED,
            runBlocking { vm.callPlan.first() }!!.recommended.let { it.strategy to it.status })
        vm.callType.value = CallType.WECHAT_VOICE
        // Setting the call type recomputes the plan; the wait ends when the plan carries the new
        // type, and any recommendation is then accepted.
        awaitMain { runBlocking { vm.callPlan.first() }?.callType == CallType.WECHAT_VOICE }
        assertNotNull(runBlocking { vm.callPlan.first() }!!.recommended)
        // The store, emptied by freshInstall, still reads the defaults of 7 days and MIC after the
        // plan work.
        assertEquals(7, runBlocking { app.settings.captureRetentionDays.first() })
        assertEquals("MIC", runBlocking { app.settings.captureAudioMode.first() })
    }

    @Test fun syncRefusesAudioThatDoesNotOverlapTheScreenRecording() {
        val start = System.currentTimeMillis() - 3_600_000
        val screen = screenRecording(start, 10_000)
        // The start handed to add reads back exactly as the observed creation time, the value sync
        // measures from.
        assertEquals(start, EvidenceVault.list(app).first().createdAtObserved)
        val vm = CaptureViewModel(app)
        // 60 s of audio placed 30 minutes after a screen recording that lasts 10 s: the two cannot
        // meet, so no offset is offered.
        vm.mergeAudio.value = CaptureViewModel.MergeAudioSelection("ev-audio", 60_000, start + 30 * 60_000, "call.m4a")
        vm.computeSync(screen)
        awaitMain { vm.syncResult.value != null }
        assertEquals(SyncStatus.NO_OVERLAP, vm.syncResult.value!!.status)
        assertNull(vm.effectiveOffsetMs())
        // Placed 12 s after the start with 60 s of audio, the selection is no longer NO_OVERLAP.
        // Without a call-start event it waits for manual sync.
        vm.mergeAudio.value = CaptureViewModel.MergeAudioSelection("ev-audio", 60_000, start + 12_000, "call.m4a")
        vm.computeSync(screen)
        awaitMain { vm.syncResult.value?.status == SyncStatus.NEEDS_MANUAL_SYNC }
        // resetMerge also clears the computed sync result.
        vm.resetMerge()
        assertNull(vm.syncResult.value)
    }

    /** What the phone's media extractor reads from [source]: one track of [mime] lasting [ms], holding [data]. */
    private fun track(source: DataSource, mime: String, ms: Long, data: ByteArray = ByteArray(0)) = ShadowMediaExtractor.addTrack(source,
        MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime); setLong(MediaFormat.KEY_DURATION, ms * 1000)
            // The duration key is in microseconds, hence ms * 1000. The track is 44,100 Hz with
            // one channel, the format the merge test's byte counts assume.
            setInteger(MediaFormat.KEY_SAMPLE_RATE, 44_100); setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1) }, data)

    @Test fun nativeCallRecordingsInTheWindowAreImportedAndSyncedWithTheScreen() {
        // MadeFiles.install prepares the files the app reads as the phone's own. add gives each
        // file a name, MIME type, size in bytes and age in seconds.
        MadeFiles.install()
        val start = System.currentTimeMillis() - 3_600_000
        // The call ended 5 minutes into a 10-minute screen recording; another call was 3 hours ago.
        MadeFiles.add("call_10086_inside.m4a", "audio/mp4", 60_000, ageSec = 3_300)
        MadeFiles.add("call_10010_outside.m4a", "audio/mp4", 60_000, ageSec = 3 * 3_600 + 1_800)
        val screen = screenRecording(start, 600_000)
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.waitForText(screen.originalFilename)
            rule.click(en.t("cap_callc_scan"))
            rule.waitForText("call_10086_inside.m4a")
            // Only the call inside the window is listed; the other name must not appear on screen
            // at all.
            assertTrue(rule.onAllNodes(hasText("call_10010_outside.m4a", substring = true)).fetchSemanticsNodes().isEmpty())
            rule.click(en.t("cap_callc_import_audio"))
            awaitMain { EvidenceVault.list(app).any { it.sourceType == "IMPORTED_AUDIO" } }
            rule.waitForText("♪ call_10086_inside.m4a")
            rule.waitForText(en.t("cap_saved"))
            // The import's status code IMPORT_OK must not reach the screen; only the translated
            // cap_saved text does.
            assertTrue(rule.onAllNodes(hasText("IMPORT_OK", substring = true)).fetchSemanticsNodes().isEmpty())
            rule.click(en.t("cap_callc_pick_screen"))
            // No call-start event in the timeline: the end-based estimate stands, to be adjusted by hand.
            rule.waitForText(en.t("cap_callc_sync_manual"))
        }
        // The imported copy keeps the .m4a extension of its source.
        assertTrue(EvidenceVault.list(app).first { it.sourceType == "IMPORTED_AUDIO" }.originalFilename.endsWith(".m4a"))
    }

    /**
     * Picks on the screen a companion recording of [audioMs] that ended [endedSec] s after a 10 s
     * screen recording started, merges the two and waits for the merge's [note]. The extractor reads
     * [videoData] and [audioData] from them.
     */
    private fun mergeWithCompanion(endedSec: Long, audioMs: Long, note: String,
                                   videoData: ByteArray = ByteArray(0), audioData: ByteArray = ByteArray(0)) {
        MadeFiles.install()
        // The screen started 600 s ago, so a companion aged 600 − endedSec seconds is dated
        // endedSec s after that start. For example, 39 gives a file 561 s old.
        val start = System.currentTimeMillis() - 600_000
        val screen = screenRecording(start, 10_000)
        // The extractor reads the screen file as one 10 s video track whose samples are videoData.
        track(DataSource.toDataSource(EvidenceVault.fileFor(app, screen.evidenceId)!!.absolutePath), "video/avc", 10_000, videoData)
        // 60,000 is the file's size; inFolder puts it in the folder tree so it can be opened
        // through a document address.
        MadeFiles.add("companion.m4a", "audio/mp4", 60_000, ageSec = 600 - endedSec, inFolder = true)
        // Document id 1 in the folder tree, the address the picker result hands back.
        val companion = android.provider.DocumentsContract.buildDocumentUriUsingTree(MadeFiles.folderTree, "1")
        // Before import, the extractor sees audioMs of AAC at that document address.
        track(DataSource.toDataSource(app, companion, null), "audio/mp4a-latm", audioMs)
        // Adds one AAC decoder to the codec list, so the merge finds a decoder for the audio's
        // MIME type.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("made.aac.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply {
                setString(MediaFormat.KEY_MIME, "audio/mp4a-latm") }).build()).build())
        launchApp(cloud = null, intent = captureLink("0")).use { scenario ->
            rule.waitForText(screen.originalFilename)
            rule.click(en.t("cap_callc_companion_pick"))
            // Lets the picker be started before the test hands back its result.
            rule.waitForIdle()
            scenario.answerNextActivity(Activity.RESULT_OK, Intent().setData(companion))
            rule.waitForText("♪ companion.m4a")
            val audio = EvidenceVault.list(app).first { it.sourceType == "IMPORTED_COMPANION" }
            // The vault holds its own copy after import, so the track is registered again at the
            // copy's file address, now carrying audioData.
            track(DataSource.toDataSource(app, Uri.fromFile(EvidenceVault.fileFor(app, audio.evidenceId)!!), null),
                "audio/mp4a-latm", audioMs, audioData)
            rule.click(en.t("cap_callc_pick_screen"))
            rule.click(en.t("cap_callc_merge"))
            // The merge's result line shown on screen: an error text or an OK with the new item's
            // id.
            rule.waitForText(note)
        }
    }

    @Test fun aCompanionRecordingWithUnder3sOverlapIsNotMerged() {
        // 30 s of audio that ended 39 s after the 10 s screen recording started: it starts about
        // 9 s in, which the merge takes as at most 8 s, leaving 2 s of overlap.
        mergeWithCompanion(39, 30_000, "ERROR:可合成音频 2000ms 低于下限 3000ms")
        // No derivative was added: the vault still holds only the screen recording and the
        // imported companion.
        assertEquals(2, EvidenceVault.list(app).size)
    }

    @Test fun aCompanionRecordingThatStartsSecondsIntoTheScreenIsMergedAfterItsSilence() {
        // The phone's codecs, as the host hands them in: PCM passes through both unchanged.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(65_536, 65_536) { i, o -> o.put(i) })
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(65_536, 65_536) { i, o -> o.put(i) })
        // 5 s of audio that ended 9 s after the screen recording started: 3 to 4 s of silence go
        // before it, more than the encoder holds at once. Its sound runs a little short of 5 s.
        mergeWithCompanion(9, 5_000, "OK:ev-", ByteArray(4096), ByteArray(2 * 44_100 * 49 / 10))
        val merged = EvidenceVault.list(app).single { it.sourceType == "MERGED_DERIVATIVE" }
        // The video, at least 3 s of silence and the 4.9 s of sound, each sample 2 bytes.
        assertTrue("${merged.size} bytes", merged.size > 4096 + 2 * 44_100 * 79 / 10)
    }

    @Test fun systemScreenRecordingsAreFoundImportedAnalysedAndConfirmed() {
        MadeFiles.install()
        // Saved before the folder is chosen, so the later scan must leave it out.
        MadeFiles.add("Screenrecorder-before.mp4", "video/mp4", 150_000, inFolder = true)
        launchApp(cloud = null, intent = captureLink("0")).use { scenario ->
            rule.click(en.t("cap_callc_screen_folder"))
            rule.waitForIdle()
            // The folder picker answers with the folder tree itself.
            scenario.answerNextActivity(Activity.RESULT_OK, Intent().setData(MadeFiles.folderTree))
            rule.waitForText(en.t("cap_callc_screen_folder") + " · " + en.t("cap_callc_folder_set"))
            // Only what the system recorder saves after the folder was chosen is new.
            MadeFiles.add("Screenrecorder-silent.mp4", "video/mp4", 150_000, ageSec = -2, inFolder = true)
            MadeFiles.add("thumbnail.mp4", "video/mp4", 5_000, ageSec = -2, inFolder = true)
            // Document id 2 is the silent recording. The extractor gives it a 12 s video track and
            // no audio, which the analysis shows as 00:12 and audio=false.
            track(DataSource.toDataSource(app, android.provider.DocumentsContract.buildDocumentUriUsingTree(MadeFiles.folderTree, "2"), null), "video/avc", 12_000)
            rule.click(en.t("cap_callc_screen_scan"))
            rule.waitForText("Screenrecorder-silent.mp4")
            assertTrue(rule.onAllNodes(hasText("Screenrecorder-before.mp4", substring = true)).fetchSemanticsNodes().isEmpty())
            rule.click(en.t("cap_callc_screen_analyze"))
            rule.waitForText("Screenrecorder-silent.mp4 · 00:12 · audio=false")
            // The imported video keeps the 150,000-byte size it was given.
            assertEquals(150_000L, EvidenceVault.list(app).single { it.sourceType == "IMPORTED_VIDEO" }.size)
            rule.click(en.t("cap_callc_screen_test_fail"))
            // The fail button stores TESTED_FAIL in the device profile, read back through
            // loadOrProbe.
            awaitMain { DeviceCaptureProfile.loadOrProbe(app).systemScreenRecorderCallAudioTested == "TESTED_FAIL" }
        }
    }

    @Test fun openingTheScreenRecoversAnInterruptedRecordingAndDropsAFragment() {
        val dir = EvidenceVault.dir(app).apply { mkdirs() }
        // The first .part ends with the MP4 moov box name and is expected back under its name
        // without .part. The second is 500 bytes of zeros and is expected to be deleted.
        File(dir, "ev-20261201-100000-000.mp4.part").writeBytes(ByteArray(20_000) { (it % 7).toByte() } + "moov".toByteArray())
        val fragment = File(dir, "ev-20261201-110000-000.mp4.part").apply { writeBytes(ByteArray(500)) }
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.waitForText("ev-20261201-100000-000.mp4")
        }
        // Only the recovered file is listed, as a screen recording.
        assertEquals("SCREEN_RECORD", EvidenceVault.list(app).single().sourceType)
        assertTrue(!fragment.exists())
    }

    @Test fun theCallMicTestTellsAnActiveMicrophoneFromOneTheCallSilences() {
        // Replaces the microphone with a sine of the given amplitude. t keeps counting across
        // reads so the wave continues from buffer to buffer; amplitude 0 gives silence.
        fun microphone(amplitude: Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (amplitude * kotlin.math.sin(t++ * 0.06)).toInt().toShort()
                return sizeInShorts
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val vm = CaptureViewModel(app)
        // The view model's own start-up load of the profile lands first, as it does long before the
        // screen's button can be pressed; else it could overwrite the test's result.
        awaitMain { vm.profile.value != null }
        microphone(6_000)
        vm.runCallMicTest()
        // Waits for a verdict and for the running flag to clear before the profile is read.
        awaitMain { vm.callTestResult.value != null && !vm.callTestRunning.value }
        assertEquals("MIC_ACTIVE", vm.profile.value!!.micDuringCall)
        assertEquals("UNTESTED", vm.profile.value!!.pstnAcoustic)
        microphone(0)
        // Cleared so the next wait needs a new verdict rather than the first one.
        vm.callTestResult.value = null
        vm.runCallMicTest()
        awaitMain { vm.callTestResult.value != null && !vm.callTestRunning.value }
        assertEquals("MIC_SILENCED_BY_CALL", vm.profile.value!!.micDuringCall)
        // A microphone the call silences makes recording one's own voice unavailable in the plan.
        assertEquals(CapabilityLevel.NOT_AVAILABLE, runBlocking { vm.callPlan.first() }!!.capabilities.selfVoice)
        // What was never tested reads back as untested.
        assertNull(DeviceCaptureProfile.load(app)!!.nativeRecordingFolderAccessible)
        // Clears the microphone source set for this test.
        ShadowAudioRecord.clearSource()
    }
    /** What the system's consent dialog hands back: a screen-capture token, as the host would. */
    private fun consent(): Intent {
        // The Binder serves as the token. A proxy of IMediaProjection answers asBinder with it,
        // true for boolean methods, 0 for int ones and null for the rest.
        val token = android.os.Binder()
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when {
                m.name == "asBinder" -> token
                m.returnType == java.lang.Boolean.TYPE -> true
                m.returnType == Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        // attachInterface makes queryLocalInterface on the token return the proxy in process, so
        // code reading the binder from the extra gets the projection.
        token.attachInterface(projection, "android.media.projection.IMediaProjection")
        // The binder goes under the extra key that the media projection API reads from the consent
        // result.
        return Intent().putExtras(android.os.Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }

    @Test fun theSelfTestHearsTheMicrophoneThenPlaysItsToneAndShowsItsVerdict() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // What the microphone and the speaker see, in order.
        val heard = java.util.Collections.synchronizedList(mutableListOf<String>())
        // A provider makes one source per AudioRecord, so each read logs its audio source and
        // sample count into heard.
        ShadowAudioRecord.setSourceProvider { rec -> object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (6_000 * kotlin.math.sin(t++ * 0.06)).toInt().toShort()
                heard += "rec${rec.audioSource}:$sizeInShorts"
                return sizeInShorts
            }
        } }
        // Logs every AudioTrack write by its byte count into the same list, keeping the order of
        // reads and writes.
        val tone = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> heard += "tone:${data.size}" }
        ShadowAudioTrack.addAudioDataListener(tone)
        // The listener and source are removed in finally, so they are gone even when the test
        // fails.
        try {
            launchApp(cloud = null, intent = captureLink("0")).use { scenario ->
                rule.click(en.t("cap_selftest_run"), substring = false)
                rule.waitForIdle()
                scenario.answerNextActivity(Activity.RESULT_OK, consent())
                // Android runs the recorder's foreground service, where the test takes the projection.
                Robolectric.buildService(ScreenRecorderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
                rule.waitForText(en.t("cap_self_mic") + "：" + en.t("cap_self_ok"))
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(tone)
            ShadowAudioRecord.clearSource()
        }
        val mic = heard.filter { it.startsWith("rec${MediaRecorder.AudioSource.MIC}:") }
        // 4 s of microphone, then 6 s of tone.
        assertEquals(4 * 44_100, mic.sumOf { it.substringAfter(':').toInt() })
        // A single write of 6 × 44,100 × 2 = 529,200 bytes: 6 s of 2-byte samples in one buffer.
        assertEquals(listOf("tone:${6 * 44_100 * 2}"), heard.filter { it.startsWith("tone") })
        // The tone's first write comes after the last microphone read.
        assertTrue(heard.indexOfFirst { it.startsWith("tone") } > heard.indexOfLast { it in mic })
        // The verdict is also saved in the store as JSON, with mic set to ok.
        assertEquals("ok", JSONObject(runBlocking { app.settings.captureSelftest.first() }).getString("mic"))
    }

    @Test fun openingTheScreenRemovesAnUnkeptItemPastItsDaysAndKeepsAKeptOne() {
        val expired = screenRecording(System.currentTimeMillis() - 60_000)
        // The vault's file names carry the time to the millisecond, as the names in the recovery
        // test show; the pause keeps the two apart.
        Thread.sleep(5)
        val kept = screenRecording(System.currentTimeMillis() - 60_000)
        EvidenceVault.setKeep(app, kept.evidenceId, true)
        // Both came into the vault eight days ago: past their seven days.
        val journal = File(EvidenceVault.dir(app), "journal.jsonl")
        // Sets every ts in the vault's journal to 8 × 86,400,000 = 691,200,000 ms before now.
        journal.writeText(journal.readText().replace(Regex("\"ts\":\\d+"), "\"ts\":${System.currentTimeMillis() - 8 * 86_400_000L}"))
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.waitForText(kept.originalFilename)
            // The kept file shows at once, but removing the expired one may land later, so it is
            // polled.
            awaitMain { EvidenceVault.fileFor(app, expired.evidenceId) == null }
        }
        assertEquals(listOf(kept.evidenceId), EvidenceVault.list(app).map { it.evidenceId })
    }

    @Test fun eachQuickSettingsTileOpensTheAppAtItsLink() {
        fun opened(tile: Class<out TileService>): Intent {
            // A tile built this way has no system service. mService is set by reflection to a
            // proxy that keeps the PendingIntent passed to startActivity.
            val service = Robolectric.buildService(tile).create().get()
            var started: PendingIntent? = null
            // The system's quick-settings service, which a tile asks to start its activity.
            val qs = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IQSService::class.java)) { _, m, args ->
                if (m.name == "startActivity") started = args[1] as PendingIntent
                null
            }
            TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(service, qs)
            service.onClick()
            // The intent held in that PendingIntent, which the system would start.
            return shadowOf(started!!).savedIntent
        }
        // The capture tile must open the capture link with autostart, and the quick-record tile
        // the quickrecord link, both at MainActivity.
        for ((tile, link) in listOf(CaptureTileService::class.java to "dataos://capture?autostart=1", QuickRecordTileService::class.java to "dataos://quickrecord")) {
            val intent = opened(tile)
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            assertEquals(link, intent.data.toString())
        }
    }
}
