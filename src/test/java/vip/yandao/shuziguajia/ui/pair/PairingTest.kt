/*
 * Robolectric tests of pairing with a PC over HTTP from the home screen. They cover a typed
 * address and code, a scanned QR bitmap, the messages for a wrong code, a closed port and a
 * picture without a pairing code, the home card going offline, and unpairing. Results are read
 * from app.settings.pairing through paired(). Pc supplies the address and code for most tests; the
 * home card test starts its own python3 server so that it can stop it.
 */
package vip.yandao.shuziguajia.ui.pair

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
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
import org.robolectric.annotation.GraphicsMode
import vip.yandao.shuziguajia.Pc
import vip.yandao.shuziguajia.answerNextActivity
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.type
import vip.yandao.shuziguajia.replace
import vip.yandao.shuziguajia.waitForText
import java.io.File
import java.net.ServerSocket

/** Pairing with the PC stand-in, the home PC card and unpairing, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PairingTest {
    @get:Rule val rule = appComposeRule()

    @Before fun setUp() = freshInstall()

    @After fun tearDown() = settleStore()

    /**
     * Blocks for the flow's current pairing; awaitMain calls it repeatedly to poll.
     */
    private fun paired() = runBlocking { app.settings.pairing.first() }

    /**
     * pair_now appears on home and again as the pair screen's submit button; waiting for
     * pc_pair_title makes the later click land on that screen.
     */
    private fun openPairFromHome() {
        rule.click(en.t("try_local"))
        rule.click(en.t("pair_now"))
        rule.waitForText(en.t("pc_pair_title"))
    }

    @Test fun pairByAddressAndCode() {
        launchApp(cloud = null).use {
            openPairFromHome()
            rule.type(en.t("pc_url_label"), Pc.url)
            rule.type(en.t("pair_code_label"), Pc.code)
            rule.click(en.t("pair_now"))
            // The pairing is not saved at once on click, so this polls before pcUrl is read.
            awaitMain { paired().isPaired }
            assertEquals(Pc.url, paired().pcUrl)
            rule.waitForText(en.t("online"))
        }
    }

    @Test fun wrongCodeShowsThePcsMessageAndAnUnreachablePcTheOfflineOne() {
        launchApp(cloud = null).use {
            openPairFromHome()
            rule.type(en.t("pc_url_label"), Pc.url)
            // Any six digits other than Pc.code: 000000, or 111111 if the code happens to be
            // 000000.
            rule.type(en.t("pair_code_label"), "000000".takeIf { it != Pc.code } ?: "111111")
            rule.click(en.t("pair_now"))
            rule.waitForText("配对码错误")
            // Binding port 0 picks a free port, and closing the socket leaves nothing listening
            // there, so this address refuses connections.
            val closed = ServerSocket(0).use { it.localPort }
            rule.replace(en.t("pc_url_label"), "http://127.0.0.1:$closed")
            rule.click(en.t("pair_now"))
            rule.waitForText("无法连接到电脑")
            assertFalse(paired().isPaired)
        }
    }

    /**
     * Copies zxing's BitMatrix into a 300×300 black-on-white bitmap; the class's NATIVE graphics
     * mode keeps the pixels set here.
     */
    private fun qrPicture(text: String): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) b.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        return b
    }

    @Test fun pairByScanningTheQrPicture() {
        launchApp(cloud = null).use { scenario ->
            openPairFromHome()
            rule.click(en.t("scan_qr"))
            rule.waitForIdle()
            // zxing's detector finds no code in about 1 of 300 such clean pictures, whatever their size
            // or mask; of two spellings of the PC's payload, the picture shows one that it finds.
            val payload = listOf("""{"code":"${Pc.code}","url":"${Pc.url}"}""", """{"url":"${Pc.url}","code":"${Pc.code}"}""")
                .first { decodeQr(qrPicture(it)) != null }
            // The picture returns under the data extra; waiting for Pc.url shows that the address
            // field was filled from the decoded payload.
            scenario.answerNextActivity(Activity.RESULT_OK, Intent().putExtra("data", qrPicture(payload)))
            rule.waitForText(Pc.url)
            rule.click(en.t("pair_now"))
            awaitMain { paired().isPaired }
        }
    }

    @Test fun aPictureWithoutAPairingQrShowsItsError() {
        launchApp(cloud = null).use { scenario ->
            openPairFromHome()
            rule.click(en.t("scan_qr"))
            rule.waitForIdle()
            // An all-white picture holds no QR code at all.
            scenario.answerNextActivity(Activity.RESULT_OK,
                Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
            rule.waitForText("二维码不是有效的配对码")
        }
    }

    @Test fun homeCardShowsThePcOnlineThenOfflineWhenItStops() {
        // A stand-in of its own, so that this test can stop it.
        val port = ServerSocket(0).use { it.localPort }
        // createTempFile reserves a unique name; deleting it and creating a directory there gives
        // the script a fresh place for its log and inbox.
        val dir = File.createTempFile("pc-stub", "").apply { delete(); mkdirs() }
        // Takes the port, the media folder, the inbox path and a fixed code, 135790, which the
        // pairClaim below must send.
        val proc = ProcessBuilder("python3", "stubs/pc_stub.py", "$port", "${Pc.media}", "$dir/inbox", "--code", "135790")
            .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        try {
            // Polls the log until the script prints its ready line, so pairClaim does not hit a
            // port that is not open yet.
            awaitMain { File(dir, "log").takeIf { it.exists() }?.readText()?.contains("stand-in on") == true }
            runBlocking {
                // Pairs through the api and saves the result, without the UI; ensureDeviceId
                // supplies the id sent with the claim.
                val r = app.api.pairClaim("http://127.0.0.1:$port", "135790",
                    vip.yandao.shuziguajia.api.DeviceInfo(device_id = app.settings.ensureDeviceId(), device_name = "t"))
                app.settings.savePairing(r.device_token, "http://127.0.0.1:$port", r.pc_name)
            }
            launchApp(cloud = null).use {
                rule.click(en.t("try_local"))
                rule.waitForText(en.t("online") + " · DataOS 1.0.0-stub")
                // Waits for the process to exit before watching the card, which gets 25 s to
                // switch to offline.
                proc.destroy(); proc.waitFor()
                rule.waitForText(en.t("offline"), timeoutMs = 25_000)
            }
        } finally {
            // Also stops the script when a wait or assertion above fails.
            proc.destroy()
        }
    }

    @Test fun storageTabUnpairsAfterItsConfirmation() {
        Pc.pairNow()
        launchApp(cloud = null).use {
            rule.click(en.t("try_local"))
            rule.click(en.t("tab_storage"))
            rule.click(en.t("unpair"))
            rule.waitForText(en.t("unpair_desc"))
            rule.click(en.t("confirm"))
            awaitMain { !paired().isPaired }
            // Unpairing clears isPaired but keeps the device id.
            assertTrue(paired().deviceId.isNotEmpty())
        }
    }
}
