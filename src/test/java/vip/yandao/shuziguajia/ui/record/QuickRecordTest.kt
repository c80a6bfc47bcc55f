/*
 * Runs the quick-record screen end to end under Robolectric, with the shadowed AudioRecord reading
 * a synthetic tone from microphone(). record() grants the permission, opens the deep link and
 * clicks whichever start label fits the shared QuickRecordService.state. It then takes the service
 * intent the screen queued and drives a ServiceController through start and stop. It waits for
 * Saved or Error and returns that state for the assertions on the vault file, its hash and its
 * length. The a_ test relies on that state still being idle when it runs.
 */
package vip.yandao.shuziguajia.ui.record

import android.Manifest
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.runners.MethodSorters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.service.QuickRecordService
import vip.yandao.shuziguajia.service.QuickRecordState
import vip.yandao.shuziguajia.waitForText
import kotlin.math.sin

/**
 * Quick record from the dataos://quickrecord link, with audio fed to the microphone for the run. The
 * recorder's state lives as long as the process, so the tests run in name order: the first meets it
 * idle, the later ones record again from the card it was left in.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class QuickRecordTest {
    @get:Rule val rule = appComposeRule()

    /** A microphone that gives [seconds] of a 440 Hz tone, then nothing more. */
    private fun microphone(seconds: Double): () -> Int {
        // Counts bytes still to deliver, two per 16-bit sample. With sample rate R, 2.0 seconds
        // gives 2R samples, so 4R bytes; 0.5 seconds gives R bytes.
        var left = (QuickRecordService.SAMPLE_RATE * seconds).toInt() * 2
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Clearing the low bit keeps each read whole-sample. For example, sizeInBytes 7
                // with 100 left gives n = 6. Since left starts even and drops by even amounts, it
                // stays even.
                val n = minOf(sizeInBytes, left) and 1.inv()
                // Once the tone is used up, the source returns zero bytes after a short sleep, so
                // the recorder's read loop sees silence without busy-spinning.
                if (n == 0) { Thread.sleep(5); return 0 }
                for (i in 0 until n / 2) {
                    // t keeps counting across calls, so the sine wave continues smoothly from one
                    // buffer into the next. Amplitude 8000 stays within a signed 16-bit sample.
                    val v = (8000 * sin(2 * Math.PI * 440 * t++ / QuickRecordService.SAMPLE_RATE)).toInt()
                    // Writes little-endian: low byte first, then the high byte.
                    audioData[offsetInBytes + 2 * i] = v.toByte(); audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                left -= n
                return n
            }
        })
        // The caller polls this to know when every tone byte has been read; 0 means the source is
        // drained.
        return { left }
    }

    @Before fun setUp() = freshInstall()

    /**
     * Clearing the source stops a later AudioRecord from reading this test's closure.
     */
    @After fun tearDown() { ShadowAudioRecord.clearSource(); settleStore() }

    /** Runs the service the screen asked for, as the host does. */
    private fun hostRunsTheService(controller: ServiceController<QuickRecordService>?): ServiceController<QuickRecordService> {
        // The screen only asks for the service. Robolectric records the intent without running it,
        // so the test takes it here and fails if none was queued.
        val intent = shadowOf(app).nextStartedService ?: error("no service was started")
        // The first call builds and creates a new service. The second call passes the stop intent
        // to the same controller, so the running instance receives it.
        return (controller?.withIntent(intent) ?: Robolectric.buildService(QuickRecordService::class.java, intent).create())
            .startCommand(0, 1)
    }

    private fun record(seconds: Double): QuickRecordState {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val left = microphone(seconds)
        launchApp(cloud = null, intent = Intent(Intent.ACTION_VIEW, Uri.parse("dataos://quickrecord"))).use {
            // The start button's label depends on the state the previous test left behind: Saved
            // shows record-again, Error shows retry, and anything else shows start.
            rule.click(en.t(when (QuickRecordService.state.value) {
                is QuickRecordState.Saved -> "qr_record_again"
                is QuickRecordState.Error -> "qr_retry"
                else -> "qr_start"
            }))
            val service = hostRunsTheService(null)
            // Waiting until the source is also drained makes the saved length exactly the tone's
            // length before stop is pressed.
            awaitMain { QuickRecordService.state.value is QuickRecordState.Recording && left() == 0 }
            rule.click(en.t("qr_stop"))
            hostRunsTheService(service)
            // Blocks until the service reaches one of its two terminal states.
            awaitMain { QuickRecordService.state.value.let { it is QuickRecordState.Saved || it is QuickRecordState.Error } }
            val s = QuickRecordService.state.value
            rule.waitForText(if (s is QuickRecordState.Saved) en.t("qr_saved") else en.t("qr_err_title"))
            return s
        }
    }

    @Test fun b_aRecordingLandsInTheVaultWithItsHash() {
        val s = record(2.0) as QuickRecordState.Saved
        // 2.0 seconds of samples at SAMPLE_RATE yields exactly 2000 ms.
        assertEquals(2000L, s.durationMs)
        val file = EvidenceVault.fileFor(app, s.evidenceId)!!
        assertEquals(EvidenceVault.sha256(file), s.sha256)
        // The length is a 44-byte header plus 2 seconds × 2 bytes × SAMPLE_RATE samples.
        assertEquals(44L + 2 * 2 * QuickRecordService.SAMPLE_RATE, file.length())
        val item = EvidenceVault.list(app).first { it.evidenceId == s.evidenceId }
        assertEquals("QUICK_RECORD", item.sourceType)
    }

    @Test fun c_underOneSecondIsNotSaved() {
        val s = record(0.5)
        // 0.5 seconds ends in Error carrying the too-short message, not in Saved.
        assertEquals(QuickRecordState.Error(en.t("qr_err_too_short")), s)
        // Earlier tests may have left saved items, so this only checks that none of them is under
        // one second.
        assertTrue(EvidenceVault.list(app).none { it.durationMs < 1000 })
    }

    @Test fun d_theLinkOpensTheScreenOnceThoughTheActivityIsRecreated() {
        launchApp(cloud = null, intent = Intent(Intent.ACTION_VIEW, Uri.parse("dataos://quickrecord"))).use { scenario ->
            rule.waitForText(en.t("qr_title"))
            // A rotation, say: the new activity keeps the screens it had and opens no second one.
            scenario.recreate()
            rule.waitForText(en.t("qr_title"))
            // A single back press reaching the home screen shows that only one quick-record screen
            // was on the stack.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForText(en.t("try_local"))
        }
    }

    @Test fun a_withoutThePermissionItAsksAndStartsNothing() {
        // This test sorts first by name, so it meets the recorder idle and the label is the plain
        // start.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        launchApp(cloud = null, intent = Intent(Intent.ACTION_VIEW, Uri.parse("dataos://quickrecord"))).use { scenario ->
            rule.click(en.t("qr_start"))
            rule.waitForIdle()
            scenario.onActivity { assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO)) }
            // A denied permission leaves no service intent queued.
            assertNull(shadowOf(app).nextStartedService)
        }
    }
}
