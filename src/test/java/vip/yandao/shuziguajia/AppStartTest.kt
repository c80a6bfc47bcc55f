package vip.yandao.shuziguajia

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import vip.yandao.shuziguajia.ui.i18n.I18n
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity from the real launcher intent (or a dataos:// link given as
 * -Ddataos.link=...), as Android starts it; a picture of the screen goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = appComposeRule()

    @Before fun setUp() = freshInstall()

    @Test fun start() {
        val link = System.getProperty("dataos.link")
        val app = ApplicationProvider.getApplicationContext<DataOsApp>()
        val intent = if (link.isNullOrEmpty()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }.setClassName(app, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { saveScreen(it, File("target/screen.png")) }
            if (link.isNullOrEmpty()) {
                rule.onNodeWithText(en.t("try_local")).performClick()
                rule.onNodeWithText(en.t("tab_home")).assertExists()
            }
        }
    }
}

/** Robolectric runs in en-US, so the app follows the system into English. */
val en = I18n("en")

fun saveScreen(activity: MainActivity, file: File) {
    val v = activity.window.decorView
    val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
    v.draw(Canvas(b))
    file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
