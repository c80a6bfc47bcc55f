package vip.yandao.shuziguajia.ui.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vip.yandao.shuziguajia.answerNextActivity
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.service.callcapture.CallType
import vip.yandao.shuziguajia.service.callcapture.CaptureTimelineSynchronizer.SyncStatus
import vip.yandao.shuziguajia.waitForText
import java.io.File
import java.util.zip.ZipFile

/** Evidence capture from the dataos://capture link: the vault, packages, consent, call plan and sync. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshInstall()


    @After fun tearDown() = settleStore()

    private fun captureLink(auto: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("dataos://capture?autostart=$auto"))

    /** A screen recording as the recorder leaves it: a file in the vault, started [startedAt]. */
    private fun screenRecording(startedAt: Long, durationMs: Long = 10_000): EvidenceVault.EvidenceItem {
        val part = File(EvidenceVault.dir(app).apply { mkdirs() }, EvidenceVault.newFileName("mp4") + ".part")
        part.writeBytes(ByteArray(20_000) { (it * 31).toByte() })
        return EvidenceVault.add(app, part, "SCREEN_RECORD", "video/mp4", durationMs, "MIC", 7, "dev", "1", startedAt)
    }

    private fun sh(dir: File): Int = ProcessBuilder("sh", "verify.sh").directory(dir).redirectErrorStream(true)
        .start().also { it.inputStream.readBytes() }.waitFor()

    @Test fun exportedPackagePassesItsVerifierAndFailsOnceAByteChanges() {
        val item = screenRecording(System.currentTimeMillis() - 60_000)
        EvidenceVault.setKeep(app, item.evidenceId, true)
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.waitForText(item.originalFilename)
            rule.click(en.t("cap_export"))
            awaitMain { EvidenceVault.packagesDir(app).listFiles()?.any { it.name.endsWith(".zip") } == true }
        }
        val zip = EvidenceVault.packagesDir(app).listFiles()!!.first { it.name.endsWith(".zip") }
        val out = File(app.cacheDir, "unzipped").apply { mkdirs() }
        ZipFile(zip).use { z -> z.entries().asSequence().forEach { e ->
            File(out, e.name).apply { parentFile!!.mkdirs() }.outputStream().use { o -> z.getInputStream(e).copyTo(o) } } }
        assertTrue(File(out, "verify.ps1").length() > 0)
        assertEquals(0, sh(out))
        val original = File(out, "original/${item.originalFilename}")
        original.writeBytes(original.readBytes().also { it[100] = (it[100] + 1).toByte() })
        assertNotEquals(0, sh(out))
    }

    @Test fun keepUnkeepAndDeleteFromTheList() {
        val item = screenRecording(System.currentTimeMillis() - 60_000)
        launchApp(cloud = null, intent = captureLink("0")).use {
            rule.waitForText(item.originalFilename)
            rule.click(en.t("cap_keep_set"))
            awaitMain { EvidenceVault.list(app).first().keep }
            rule.click(en.t("cap_keep"))
            awaitMain { !EvidenceVault.list(app).first().keep }
            // Unkeeping puts the retention back in force.
            assertEquals(7, EvidenceVault.list(app).first().retentionDays)
            rule.click(en.t("cap_delete"))
            awaitMain { EvidenceVault.list(app).isEmpty() }
        }
        assertNull(EvidenceVault.fileFor(app, item.evidenceId))
    }

    @Test fun autostartAsksForConsentAndARefusalIsSaid() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launchApp(cloud = null, intent = captureLink("1")).use { scenario ->
            rule.waitForText(en.t("cap_title"))
            rule.waitForIdle()
            scenario.answerNextActivity(Activity.RESULT_CANCELED, null)
            rule.waitForText(en.t("cap_err_no_consent"))
        }
    }

    @Test fun callPlanFollowsTheCallTypeAndTheFolders() {
        val vm = CaptureViewModel(app)
        awaitMain { vm.profile.value != null }
        val plans = mutableListOf<vip.yandao.shuziguajia.service.callcapture.CallCapturePlan?>()
        vm.callType.value = CallType.WECHAT_VOICE
        awaitMain { runBlocking { vm.callPlan.first() }?.callType == CallType.WECHAT_VOICE }
        plans += runBlocking { vm.callPlan.first() }
        assertNotNull(plans.single()!!.recommended)
        assertEquals(7, runBlocking { app.settings.captureRetentionDays.first() })
        assertEquals("MIC", runBlocking { app.settings.captureAudioMode.first() })
    }

    @Test fun syncRefusesAudioThatDoesNotOverlapTheScreenRecording() {
        val start = System.currentTimeMillis() - 3_600_000
        val screen = screenRecording(start, 10_000)
        assertEquals(start, EvidenceVault.list(app).first().createdAtObserved)
        val vm = CaptureViewModel(app)
        vm.mergeAudio.value = CaptureViewModel.MergeAudioSelection("ev-audio", 60_000, start + 30 * 60_000, "call.m4a")
        vm.computeSync(screen)
        awaitMain { vm.syncResult.value != null }
        assertEquals(SyncStatus.NO_OVERLAP, vm.syncResult.value!!.status)
        assertNull(vm.effectiveOffsetMs())
        vm.mergeAudio.value = CaptureViewModel.MergeAudioSelection("ev-audio", 60_000, start + 12_000, "call.m4a")
        vm.computeSync(screen)
        awaitMain { vm.syncResult.value?.status != SyncStatus.NO_OVERLAP || vm.syncResult.value?.overlapMs ?: 0 < 3_000 }
        vm.resetMerge()
        assertNull(vm.syncResult.value)
    }
}
