package vip.yandao.shuziguajia.ui.home

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vip.yandao.shuziguajia.answerNextActivity
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.clickFeatureCard
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.waitForText
import java.io.File

/** The phone-only jobs: share-in and picked imports into the vault, permissions, the home carousel. */
@RunWith(RobolectricTestRunner::class)
class PhoneTabsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = freshInstall()

    /** Files made for the run: two with content and one empty, which an import refuses. */
    private fun files(): List<Uri> {
        val dir = File(app.cacheDir, "made").apply { mkdirs() }
        return listOf(
            File(dir, "photo.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) },
            File(dir, "voice.m4a").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) },
            File(dir, "empty.mp4").apply { writeBytes(ByteArray(0)) },
        ).map { Uri.fromFile(it) }
    }

    @Test fun sharedMediaLandsInTheVaultAndAToastSumsItUp() {
        val uris = files()
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        launchApp(cloud = null, intent = share).use {
            awaitMain { ShadowToast.getTextOfLatestToast() != null }
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导入 2 个文件进证据库，失败 1 个"))
        assertEquals(setOf("IMPORTED_IMAGE", "IMPORTED_AUDIO"), EvidenceVault.list(app).map { it.sourceType }.toSet())
    }

    @Test fun pickedFilesAreImportedFromTheMediaTab() {
        val uris = files().take(2)
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_media"))
            rule.click(en.t("media_import_saf"))
            rule.waitForIdle()
            val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
            scenario.answerNextActivity(Activity.RESULT_OK, data)
            awaitMain { EvidenceVault.list(app).size == 2 }
        }
    }

    @Test fun withoutMediaPermissionTheTabsAskForIt() {
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_files"))
            rule.click(en.t("grant_permission"))
            rule.waitForIdle()
            scenario.onActivity { assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.isNotEmpty()) }
        }
    }

    @Test fun carouselCardsNavigateAndTheWechatOneExplains() {
        launchApp(cloud = null).use {
            rule.click(en.t("try_local"))
            rule.clickFeatureCard("feat_c25")
            rule.waitForText(en.t("feat_wechat_steps").take(20))
            rule.click(en.t("feat_ok"))
            rule.clickFeatureCard("feat_c21")
            rule.waitForText(en.t("qr_title"))
        }
    }
}
