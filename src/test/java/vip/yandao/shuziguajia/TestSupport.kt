package vip.yandao.shuziguajia

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import androidx.datastore.preferences.core.edit
import vip.yandao.shuziguajia.store.dataStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The stand-ins that .ci/run starts, and what they print. */
object Stands {
    private fun prop(name: String): String = System.getProperty(name)
        ?: error("$name is not set: run the tests through .ci/run, which starts the stand-ins")

    val cloudUrl: String get() = prop("cloud.url")

    /** The last code the cloud stand-in "sent" to [account] for [purpose], read from its log. */
    fun cloudCode(account: String, purpose: String): String {
        val log = File(prop("cloud.log"))
        repeat(50) {
            log.readLines().lastOrNull { it.startsWith("CODE $account $purpose ") }?.let { return it.substringAfterLast(' ') }
            Thread.sleep(100)
        }
        error("no code for $account")
    }

    /** POSTs JSON to the cloud stand-in, as another client of the service would. */
    fun cloudPost(path: String, json: String): String {
        val c = URL(cloudUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }
}

val app: DataOsApp get() = ApplicationProvider.getApplicationContext()

/** Starts MainActivity from the launcher, with the cloud setting pointed at the stand-in. */
fun launchApp(cloud: String? = Stands.cloudUrl, intent: Intent? = null): ActivityScenario<MainActivity> {
    runBlocking { if (cloud != null) app.settings.saveCloudApiBase(cloud) }
    val i = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return ActivityScenario.launch(i.setClassName(app, MainActivity::class.java.name))
}

/** The compose rule for the app's screens: their compositions run on the main thread alone. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(MainThreadTestDispatcher())

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 60_000) =
    awaitShown(text, timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits until [found]; a failure says how long it waited, what ended the wait (a timeout or an
 * error the app's coroutines threw) and what the screen showed instead of [what].
 */
private fun ComposeTestRule.awaitShown(what: String, timeoutMs: Long, found: () -> Boolean) {
    val start = System.currentTimeMillis()
    runCatching { waitUntil(timeoutMs, found) }.getOrElse {
        val waited = System.currentTimeMillis() - start
        val shown = runCatching { onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes() }.getOrDefault(emptyList())
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        throw AssertionError("\"$what\" not shown after $waited ms ($it); the screen shows: ${shown.joinToString(" | ")}", it)
    }
}

/**
 * Clicks a clickable node that shows [text] (a button, not a title with the same words); the last
 * one, which is the dialog's where a dialog is open.
 */
fun ComposeTestRule.click(text: String, substring: Boolean = true) {
    awaitShown(text, 60_000) { onAllNodes(hasText(text, substring) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    val node = onAllNodes(hasText(text, substring) and hasClickAction()).onLast()
    runCatching { node.performScrollTo() }
    // The click action itself, as accessibility would press it: a button in a row scrolled
    // sideways out of view is still pressed.
    node.performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)
}

/** The text field whose label (or text) is [label]; the topmost one (a dialog's) where several are. */
fun ComposeTestRule.field(label: String): SemanticsNodeInteraction =
    onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onLast()

fun ComposeTestRule.type(label: String, text: String) {
    val f = field(label)
    runCatching { f.performScrollTo() }
    f.performTextInput(text)
}

/** Runs the main looper until [done] holds (view models work on Dispatchers.Main). */
fun awaitMain(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advances the main looper's clock too, so delays on Dispatchers.Main (pollers) come due.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/**
 * A new install: the app's one DataStore outlives each test's Application (it is a process-wide
 * singleton), so every test starts by emptying it; and what a process reads of its folders once
 * (the vault's journal head, FileProvider's roots) is forgotten, since each test has new folders.
 */
fun freshInstall() {
    onIo { app.dataStore.edit { it.clear() } }
    vip.yandao.shuziguajia.local.EvidenceVault::class.java.getDeclaredField("chainHead").apply { isAccessible = true }.set(null, null)
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/**
 * Lets every DataStore edit that a test's screens or view models started finish while this test's
 * main looper still runs (an edit runs its transform on its caller's thread); an @After of each
 * class, since the next test's looper would never run a transform left queued on this one.
 */
fun settleStore() { onIo { app.dataStore.edit { } } }

/**
 * Runs [block] off the main thread while the main looper keeps running: DataStore runs a queued
 * edit's transform in its caller's context, so an edit a view model started on the main thread
 * must be able to finish before a test's own edit does.
 */
fun <T> onIo(block: suspend () -> T): T {
    val d = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) { block() }
    awaitMain { d.isCompleted }
    return runBlocking { d.await() }
}

fun ComposeTestRule.replace(label: String, text: String) = field(label).performTextReplacement(text)

/** Local time is made about noon, so curfew hours (22:00-06:00) never cut into a test by chance. */
fun daytime() {
    val utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).hour
    val offset = ((12 - utcHour) + 36) % 24 - 12
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(offset)))
}

/** The PC stand-in that .ci/run starts, with media made for the run. */
object Pc {
    private fun prop(name: String): String = System.getProperty(name)
        ?: error("$name is not set: run the tests through .ci/run, which starts the stand-ins")
    val url: String get() = prop("pc.url")
    val code: String get() = prop("pc.code")
    val log: File get() = File(prop("pc.log"))
    val inbox: File get() = File(prop("pc.inbox"))
    val media: File get() = File(prop("pc.media"))

    /** Pairs this phone with the stand-in as the pair screen does, and saves it in the store. */
    fun pairNow() = onIo {
        val device = vip.yandao.shuziguajia.api.DeviceInfo(device_id = app.settings.ensureDeviceId(), device_name = "robolectric")
        val r = app.api.pairClaim(url, code, device)
        app.settings.savePairing(r.device_token, url, r.pc_name)
    }

    /** Waits, running the main looper, until the stand-in's log has a line starting with [prefix]. */
    fun awaitLog(prefix: String, timeoutMs: Long = 30_000): String {
        awaitMain(timeoutMs) { log.readLines().any { it.startsWith(prefix) } }
        return log.readLines().last { it.startsWith(prefix) }
    }
}

/** Hands the activity the result of the activity it last started for a result, as the host would. */
fun ActivityScenario<MainActivity>.answerNextActivity(resultCode: Int, data: Intent?) = onActivity { a ->
    val shadow = org.robolectric.Shadows.shadowOf(a)
    val started = shadow.nextStartedActivityForResult ?: error("no activity was started for a result")
    shadow.receiveResult(started.intent, resultCode, data)
}

/** The player that the screen shows, or null while none is shown. */
fun ActivityScenario<MainActivity>.player(): androidx.media3.common.Player? {
    fun find(v: android.view.View): androidx.media3.ui.PlayerView? = when (v) {
        is androidx.media3.ui.PlayerView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var player: androidx.media3.common.Player? = null
    onActivity { player = find(it.window.decorView)?.player }
    return player
}

/** The address that the player on screen plays, or "" while none is shown. */
fun ActivityScenario<MainActivity>.playingUri(): String =
    player()?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()

/** Scrolls the home feature carousel to the card titled by i18n key [titleKey] and taps it. */
fun ComposeTestRule.clickFeatureCard(titleKey: String) {
    waitForText(en.t("feat_title"))
    val index = vip.yandao.shuziguajia.ui.home.ANDROID_FEATURE_CARDS.indexOfFirst { it.titleKey == titleKey }
    // The carousel is the home screen's first lazy row (continue-watching comes after it).
    onAllNodes(androidx.compose.ui.test.hasScrollToIndexAction()).onFirst().performScrollToIndex(index)
    click(en.t(titleKey))
}
