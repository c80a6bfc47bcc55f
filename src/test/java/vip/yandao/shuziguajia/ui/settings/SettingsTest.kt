/*
 * Covers the settings tab and teen mode, both through the UI and through app.settings and the
 * DataStore directly. Each test starts from freshInstall and daytime, so it begins with default
 * settings. Persisted values are read back by collecting the first value of a flow under
 * runBlocking. Where a write follows a click, awaitMain polls until it lands before asserting. The
 * blockedAt test calls TeenModeState directly without launching anything.
 */
package vip.yandao.shuziguajia.ui.settings

import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.daytime
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.replace
import vip.yandao.shuziguajia.store.SettingsStore.Keys
import vip.yandao.shuziguajia.store.WatchHistoryEntry
import vip.yandao.shuziguajia.store.dataStore
import vip.yandao.shuziguajia.type
import vip.yandao.shuziguajia.ui.i18n.I18n
import vip.yandao.shuziguajia.waitForText
import java.time.Duration

/** Settings tab and teen mode, from MainActivity; everything is local. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = appComposeRule()

    @Before fun setUp() { freshInstall(); daytime() }

    @After fun tearDown() = settleStore()

    private fun openSettings() {
        rule.click(en.t("try_local"))
        rule.click(en.t("tab_settings"))
    }

    /**
     * A one-shot snapshot of the stored teen-mode state, blocking the test thread.
     */
    private fun teen() = runBlocking { app.settings.teenMode.first() }

    @Test fun languageSwitchRerendersAndSurvivesRestart() {
        // Builds the expected Japanese strings from I18n, so the checks follow the translation
        // table.
        val ja = I18n("ja")
        launchApp(cloud = null).use {
            openSettings()
            rule.click("日本語")
            rule.waitForText(ja.t("tab_home"))
        }
        // The second launch acts as a restart, and finding the Japanese try_local label shows the
        // choice persisted.
        launchApp(cloud = null).use { rule.waitForText(ja.t("try_local")) }
        assertEquals("ja", runBlocking { app.settings.language.first() })
    }

    @Test fun pairingButtonOpensThePairRoute() {
        launchApp(cloud = null).use {
            openSettings()
            rule.click(en.t("pairing"))
            rule.waitForText(en.t("pc_pair_title"))
        }
    }

    @Test fun agreementsSaveTheirAcceptedFlags() {
        launchApp(cloud = null).use {
            openSettings()
            rule.click(en.t("view_privacy"))
            rule.click(en.t("ok"))
            rule.click(en.t("teen_agreement"))
            rule.click(en.t("ok"))
            // Polls until the teen flag is stored, then reads the privacy agreement flag once.
            awaitMain { runBlocking { app.dataStore.data.first()[Keys.TEEN_AGREEMENT_ACCEPTED] } == true }
            assertEquals(true, runBlocking { app.dataStore.data.first()[Keys.AGREEMENT_ACCEPTED] })
        }
    }

    @Test fun teenModeEnableChangeLimitAndDisableWithThePin() {
        launchApp(cloud = null).use {
            openSettings()
            rule.click(en.t("teen_enable_action"))
            // Sets PIN 2468 with a 30-minute limit.
            rule.type(en.t("password"), "2468")
            rule.replace(en.t("teen_limit_label"), "30")
            rule.click(en.t("ok"))
            awaitMain { teen().enabled }
            assertEquals(30, teen().dailyLimitMin)
            // The label and the value are joined with no separator.
            rule.waitForText("${en.t("today_limit")}30")
            // A wrong PIN changes nothing; the right one changes the limit, clamped to 10..120.
            rule.click(en.t("teen_limit_label"))
            // A change attempt with the wrong PIN 1111 and a limit of 90.
            rule.type(en.t("password"), "1111")
            rule.replace(en.t("teen_limit_label"), "90")
            rule.click(en.t("ok"))
            rule.click(en.t("teen_limit_label"))
            rule.type(en.t("password"), "2468")
            // 500 is above the 120 maximum, so the stored limit becomes 120.
            rule.replace(en.t("teen_limit_label"), "500")
            rule.click(en.t("ok"))
            awaitMain { teen().dailyLimitMin == 120 }
            rule.click(en.t("teen_disable_action"))
            rule.type(en.t("password"), "1111")
            rule.click(en.t("ok"))
            // After a wrong PIN the password field is still shown, and teen mode stays enabled.
            rule.waitForText(en.t("password"))
            assertTrue(teen().enabled)
            rule.click(en.t("teen_disable_action"))
            rule.type(en.t("password"), "2468")
            rule.click(en.t("ok"))
            awaitMain { !teen().enabled }
        }
    }

    @Test fun blockedAtFollowsTheCurfewTheLimitAndAParentUnlock() {
        val now = 1_000_000L
        val t = vip.yandao.shuziguajia.store.TeenModeState(true, true, 30, 10 * 60_000L, "d")
        // At hour 21 nothing blocks, because usedMsToday (10 minutes) is under the limit.
        assertNull(t.blockedAt(21, now))
        assertEquals(vip.yandao.shuziguajia.store.TeenBlockReason.CURFEW, t.blockedAt(22, now))
        // Hours 22 and 5 both fall in the curfew, showing it spans midnight.
        assertEquals(vip.yandao.shuziguajia.store.TeenBlockReason.CURFEW, t.blockedAt(5, now))
        // 30 minutes used against the 30-minute limit blocks at midday, outside the curfew.
        assertEquals(vip.yandao.shuziguajia.store.TeenBlockReason.DAILY_LIMIT, t.copy(usedMsToday = 30 * 60_000L).blockedAt(12, now))
        // An unlock ending at now + 1 is still in force, so it overrides both the curfew and the
        // spent limit at hour 23.
        assertNull(t.copy(usedMsToday = 30 * 60_000L, parentUnlockUntil = now + 1).blockedAt(23, now))
    }

    @Test fun overTheLimitTheRestScreenNeedsTheParentPin() {
        // Eleven minutes used against a 10-minute limit makes the rest screen appear at launch.
        runBlocking { app.settings.enableTeenMode("ab12cd", 10); app.settings.accumulateTeenUsage(11 * 60_000L) }
        launchApp(cloud = null).use {
            rule.waitForText(en.t("teen_limit_hit"))
            rule.type(en.t("teen_pin_verify_label"), "0000")
            rule.click(en.t("teen_parent_unlock"))
            rule.waitForText(en.t("teen_pin_wrong"))
            // The PIN as settings took it, letters and all.
            rule.replace(en.t("teen_pin_verify_label"), "ab12cd")
            rule.click(en.t("teen_parent_unlock"))
            rule.waitForText(en.t("try_local"))
            // A correct PIN stores a future unlock time.
            assertTrue(teen().parentUnlockUntil > System.currentTimeMillis())
        }
    }

    @Test fun foregroundTimeCountsWhileTeenModeIsOn() {
        runBlocking { app.settings.enableTeenMode("2468", 60) }
        launchApp(cloud = null).use { scenario ->
            ShadowSystemClock.advanceBy(Duration.ofMinutes(3))
            // After the shadow clock moves three minutes, moving the activity back to STARTED must
            // record at least three minutes and less than five seconds more.
            scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
            awaitMain { teen().usedMsToday >= 3 * 60_000L }
            assertTrue(teen().usedMsToday < 3 * 60_000L + 5_000L)
        }
    }

    @Test fun wipeClearsPairingProgressAndPreferencesButKeepsTheAccount() {
        // Seeds pairing, progress, player preferences, watch history and the account, so the
        // wipe's reach can be checked item by item.
        runBlocking {
            app.settings.savePairing("tok", "http://127.0.0.1:1", "PC")
            app.settings.saveProgress("local:1", 60_000, 600_000)
            app.settings.savePlayerPrefs(1.5f, 200, 100)
            app.settings.addWatchHistory(WatchHistoryEntry("local:1", "Clip", "content://x", "local", 60_000, 600_000, 1))
            app.settings.saveAccount("acc", "ref", "me@example.com", "Me", 7)
        }
        launchApp(cloud = null).use {
            rule.click(en.t("tab_settings"))
            // The first confirm opens the wipe dialog, identified by the first line of its
            // description, and the second confirm runs the wipe.
            rule.click(en.t("confirm"))
            rule.waitForText(en.t("wipe_confirm_desc").lines().first())
            rule.click(en.t("confirm"))
            awaitMain { runBlocking { !app.settings.pairing.first().isPaired } }
        }
        runBlocking {
            assertNull(app.settings.loadProgress("local:1"))
            // Player preferences go from 1.5f, 200, 100 back to their defaults of 1f, 0, 0.
            assertEquals(Triple(1f, 0L, 0L), app.settings.playerPrefs.first())
            assertTrue(app.settings.watchHistory.first().isEmpty())
            // The account fields survive the wipe.
            assertEquals("me@example.com", app.settings.account.first().account)
        }
    }
}
