/*
 * Robolectric tests that drive the phone screens through Compose semantics. They check that
 * shared, picked and folder files land in EvidenceVault, and that the home, media and files tabs
 * list, filter, open and play MediaStore items. Two helpers supply the fixtures: files writes real
 * bytes on shared storage for the share and picker flows, and madeMedia fills the shadowed
 * MediaStore through MadeFiles and grants media permissions. Results are read from toasts, from
 * the vault's list, from the Intent the app started and from the player's URI.
 */
package vip.yandao.shuziguajia.ui.home

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performImeAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import vip.yandao.shuziguajia.MadeFiles
import vip.yandao.shuziguajia.answerNextActivity
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.clickFeatureCard
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.local.EvidenceVault
import vip.yandao.shuziguajia.onIo
import vip.yandao.shuziguajia.playingUri
import vip.yandao.shuziguajia.replace
import vip.yandao.shuziguajia.store.WatchHistoryEntry
import vip.yandao.shuziguajia.waitForText
import java.io.File

/** The phone-only jobs: share-in and picked imports into the vault, permissions, the home carousel. */
@RunWith(RobolectricTestRunner::class)
class PhoneTabsTest {
    /**
     * Every click, waitForText and waitUntil call in these tests reads the screen through this
     * rule.
     */
    @get:Rule val rule = appComposeRule()

    @Before fun setUp() = freshInstall()

    @After fun tearDown() = settleStore()

    /** Files made for the run: two with content and one empty, which an import refuses. */
    /** Files another app shares: on the phone's shared storage, outside this app's own. */
    private fun files(): List<Uri> {
        // These files sit under the external storage root, not app.filesDir: the share test shows
        // that a file URI into the app's own storage is refused, so these must lie outside it to
        // be imported.
        val dir = File(Environment.getExternalStorageDirectory(), "made").apply { mkdirs() }
        // Three URIs in this order: photo, voice, empty. The 0-byte file is the one failure in the
        // share summary (2 imported, 1 failed), and take(2) in the picker test drops it.
        return listOf(
            File(dir, "photo.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) },
            File(dir, "voice.m4a").apply { writeBytes(ByteArray(5000) { (it * 7).toByte() }) },
            File(dir, "empty.mp4").apply { writeBytes(ByteArray(0)) },
        ).map { Uri.fromFile(it) }
    }

    /** Two of each kind in the phone's MediaStore, with media permission granted. */
    private fun madeMedia() {
        MadeFiles.install()
        // The tests rely on ids following the order of these adds: beach trip is video/media/1,
        // lecture is audio/media/3 and contract is file/5.
        MadeFiles.add("beach trip.mp4", "video/mp4", 4000, ageSec = 100)
        MadeFiles.add("birthday.mp4", "video/mp4", 5000, ageSec = 200)
        MadeFiles.add("lecture.mp3", "audio/mpeg", 3000)
        MadeFiles.add("podcast.m4a", "audio/mp4", 3500)
        MadeFiles.add("contract.pdf", "application/pdf", 2000, ageSec = 10)
        MadeFiles.add("notes.txt", "text/plain", 1000, ageSec = 20)
        MadeFiles.add("cat.jpg", "image/jpeg", 2500)
        MadeFiles.add("dog.png", "image/png", 2600)
        // Without this grant the files tab shows grant_permission instead, as
        // withoutMediaPermissionTheTabsAskForIt checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /**
     * Waits up to 30 s until no node shows the text. After a filter or search, this proves an item
     * was dropped, not just that another one appeared.
     */
    private fun gone(text: String) = rule.waitUntil(30_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Pops the next Intent the app started, or null if there is none; each call takes one Intent
     * off the queue.
     */
    private fun viewed(): Intent? = shadowOf(app).nextStartedActivity

    @Test fun homeShowsRecentDocsAndCountsAndContinuesWatching() {
        madeMedia()
        // A history entry with the same content URI as beach trip, 30 s into 120 s, written before
        // launch so home can show it.
        onIo { app.settings.addWatchHistory(WatchHistoryEntry("local:1", "beach trip.mp4", "content://media/external/video/media/1", "local", 30_000, 120_000, System.currentTimeMillis())) }
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            // Two of each kind from madeMedia; the audio files have no count in this line.
            rule.waitForText("2 ${en.t("videos")} · 2 ${en.t("photos")} · 2 ${en.t("docs")}")
            rule.click("contract.pdf")
            // Opening a document starts an Intent typed with the file's MIME, which viewed() reads
            // back.
            assertEquals("application/pdf", viewed()!!.type)
            rule.click("beach trip.mp4")
            rule.waitUntil(30_000) { scenario.playingUri() == "content://media/external/video/media/1" }
        }
    }

    /** A phone's height, so the list shows below the media tab's import card. */
    @Config(qualifiers = "w360dp-h780dp")
    @Test fun mediaTabBrowsesFiltersAndPlays() {
        madeMedia()
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_media"))
            rule.waitForText("birthday.mp4")
            rule.click(en.t("local_audio"))
            rule.waitForText("podcast.m4a")
            // The upper-case query still matches lecture.mp3, so the search ignores case, and
            // podcast.m4a then disappears.
            rule.replace(en.t("search"), "LECT")
            gone("podcast.m4a")
            rule.click("lecture.mp3")
            rule.waitUntil(30_000) { scenario.playingUri() == "content://media/external/audio/media/3" }
        }
    }

    @Test fun filesTabOpensDocsInTheViewerAndSearchFindsMediaForThePlayer() {
        madeMedia()
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_files"))
            rule.waitForText("notes.txt")
            rule.click("contract.pdf")
            assertEquals("content://media/external/file/5", viewed()!!.data.toString())
            rule.replace(en.t("search_placeholder"), "beach")
            // Submits the query through the keyboard action on the only text field.
            rule.onNode(hasSetTextAction()).performImeAction()
            gone("notes.txt")
            rule.click("beach trip.mp4")
            rule.waitUntil(30_000) { scenario.playingUri() == "content://media/external/video/media/1" }
        }
    }

    @Test fun anAuthorisedFolderImportsItsNewFilesOnce() {
        MadeFiles.install()
        // inFolder puts files under MadeFiles.folderTree, the tree returned to the picker below;
        // blank.jpg has 0 bytes and is not imported.
        MadeFiles.add("clip.mp4", "video/mp4", 4000, inFolder = true)
        MadeFiles.add("memo.m4a", "audio/mp4", 3000, inFolder = true)
        MadeFiles.add("blank.jpg", "image/jpeg", 0, inFolder = true)
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_media"))
            rule.click(en.t("media_auth_folder"))
            rule.waitForIdle()
            // Answers the folder picker as if the user had chosen MadeFiles.folderTree.
            scenario.answerNextActivity(Activity.RESULT_OK, Intent().setData(MadeFiles.folderTree))
            rule.click(en.t("media_import_folder_new"))
            // Two of the three files import, because the 0-byte image is skipped, so the toast
            // counts 2.
            awaitMain { ShadowToast.getTextOfLatestToast()?.startsWith("已导入 2 个文件进证据库") == true }
            assertEquals(setOf("IMPORTED_VIDEO", "IMPORTED_AUDIO"), EvidenceVault.list(app).map { it.sourceType }.toSet())
            // A second press finds nothing new since the first import, so the toast reports no
            // files and the vault stays at 2.
            rule.click(en.t("media_import_folder_new"))
            awaitMain { ShadowToast.getTextOfLatestToast() == "没有收到可导入的文件" }
            assertEquals(2, EvidenceVault.list(app).size)
        }
    }

    @Test fun sharedMediaLandsInTheVaultAndAToastSumsItUp() {
        val uris = files()
        // ACTION_SEND_MULTIPLE with an EXTRA_STREAM list is how another app shares several files
        // at once.
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        launchApp(cloud = null, intent = share).use {
            // Waits for any toast, then closes the app; the summary is read after the activity has
            // ended.
            awaitMain { ShadowToast.getTextOfLatestToast() != null }
        }
        // 2 imported, 1 failed: the photo and the voice note succeed, and the empty mp4 fails.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导入 2 个文件进证据库，失败 1 个"))
        assertEquals(setOf("IMPORTED_IMAGE", "IMPORTED_AUDIO"), EvidenceVault.list(app).map { it.sourceType }.toSet())
        // A raw path into the app's own storage is not read with the app's rights.
        val own = File(app.filesDir, "own.m4a").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        launchApp(cloud = null, intent = Intent(Intent.ACTION_SEND).setType("audio/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own))).use {
            // Waiting for the second toast separates this run's result from the first one; the
            // vault must still hold 2.
            awaitMain { ShadowToast.shownToastCount() == 2 }
        }
        assertEquals("没有收到可导入的文件", ShadowToast.getTextOfLatestToast())
        assertEquals(2, EvidenceVault.list(app).size)
    }

    @Test fun pickedFilesAreImportedFromTheMediaTab() {
        val uris = files().take(2)
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_media"))
            rule.click(en.t("media_import_saf"))
            rule.waitForIdle()
            // Several picked files come back as ClipData with one item per URI.
            val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
            scenario.answerNextActivity(Activity.RESULT_OK, data)
            // The summary comes last, so the import has ended before the app closes.
            awaitMain { ShadowToast.getTextOfLatestToast() == "已导入 2 个文件进证据库" }
            assertEquals(2, EvidenceVault.list(app).size)
        }
    }

    @Test fun withoutMediaPermissionTheTabsAskForIt() {
        launchApp(cloud = null).use { scenario ->
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_files"))
            rule.click(en.t("grant_permission"))
            rule.waitForIdle()
            // Checks only that some permission was requested, not which one.
            scenario.onActivity { assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.isNotEmpty()) }
        }
    }

    @Test fun carouselCardsNavigateAndTheWechatOneExplains() {
        launchApp(cloud = null).use {
            rule.click(en.t("try_local"))
            // feat_c25 opens an explanation whose first 20 characters are awaited; feat_ok closes
            // it before the next card is clicked.
            rule.clickFeatureCard("feat_c25")
            rule.waitForText(en.t("feat_wechat_steps").take(20))
            rule.click(en.t("feat_ok"))
            rule.clickFeatureCard("feat_c21")
            // feat_c21 navigates to the screen titled qr_title.
            rule.waitForText(en.t("qr_title"))
        }
    }
}
