/*
 * Drives the account screens of MainActivity through the compose rule against the cloud at
 * Stands.cloudUrl. It checks each result either in the app's settings store or by asking the cloud
 * itself. Every test starts from an emptied store and ends by letting pending store edits finish.
 * Accounts are created straight through the cloud's HTTP endpoints by registerByApi, which reads
 * the verification code from the cloud's log. This lets a test begin signed out with an existing
 * account, or, through signedIn, already signed in. Names carry a nanosecond suffix so that no two
 * registrations share one.
 */
package vip.yandao.shuziguajia.ui.auth

import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import vip.yandao.shuziguajia.freshInstall
import vip.yandao.shuziguajia.settleStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vip.yandao.shuziguajia.Stands
import vip.yandao.shuziguajia.app
import vip.yandao.shuziguajia.click
import vip.yandao.shuziguajia.en
import vip.yandao.shuziguajia.appComposeRule
import vip.yandao.shuziguajia.launchApp
import vip.yandao.shuziguajia.type
import vip.yandao.shuziguajia.waitForText
import vip.yandao.shuziguajia.awaitMain
import vip.yandao.shuziguajia.field
import androidx.compose.ui.test.performTextClearance

/** The account jobs, from MainActivity against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Built by appComposeRule, so a composition resumed from a worker thread is posted to the main
     * thread instead of recomposing on the worker.
     */
    @get:Rule val rule = appComposeRule()

    /**
     * The prefix followed by System.nanoTime(): "user" at 123456789 gives "user123456789". Every
     * test therefore registers a name no earlier registration used, and never gets account_exists
     * by accident.
     */
    private fun unique(prefix: String) = "$prefix${System.nanoTime()}"

    /**
     * Runs before each launch, so no account or cloud address saved by an earlier test is read by
     * this one.
     */
    @Before fun setUp() = freshInstall()

    @After fun tearDown() = settleStore()

    /** An account made on the cloud by another client (with the code the cloud sends, if any). */
    private fun registerByApi(account: String, password: String) {
        // The same three steps a client takes. It asks for a register code, then reads it from the
        // log with cloudCode, which polls up to 50 times 100 ms apart, about 5 s. Last, it
        // registers with that code.
        Stands.cloudPost("/send-code", """{"account":"$account","purpose":"register"}""")
        val code = Stands.cloudCode(account, "register")
        // The register answer is not read; this helper only prepares an account for the test that
        // calls it.
        Stands.cloudPost("/register", """{"account":"$account","password":"$password","code":"$code"}""")
    }

    @Test fun registerWithEmailCodeOpensMain() {
        val email = unique("new") + "@example.com"
        launchApp().use {
            rule.click(en.t("register"))
            rule.type(en.t("account"), email)
            rule.click(en.t("send_code"))
            // cloudCode blocks until the log holds the code that the send_code click requested.
            rule.type(en.t("verify_code"), Stands.cloudCode(email, "register"))
            rule.type(en.t("password"), "secret1")
            rule.type(en.t("password2"), "secret1")
            rule.type(en.t("nickname"), "Ann")
            rule.click(en.t("register"))
            rule.waitForText(en.t("tab_home"))
            // Read once, after the home tab is shown; the account must by then be logged in, under
            // the typed email, with an id.
            val acc = runBlocking { app.settings.account.first() }
            assertTrue(acc.isLoggedIn)
            assertEquals(email, acc.account)
            assertNotNull(acc.id)
        }
    }

    /** An account that exists on the cloud and is signed in on this phone, as after a login. */
    private fun signedIn(account: String, password: String) {
        registerByApi(account, password)
        // Logs in over HTTP and copies the tokens and user id from the answer's data object into
        // the settings. The app then opens signed in without passing the login screen.
        val r = org.json.JSONObject(Stands.cloudPost("/login", """{"account":"$account","password":"$password"}""")).getJSONObject("data")
        runBlocking {
            app.settings.saveAccount(r.getString("accessToken"), r.getString("refreshToken"), account, "",
                r.getJSONObject("user").getLong("id"))
        }
    }

    @Test fun loginOpensMain() {
        val name = unique("user")
        registerByApi(name, "secret1")
        launchApp().use {
            // The first click opens the login screen; the second, after the fields are filled,
            // submits them.
            rule.click(en.t("login"))
            rule.type(en.t("account_hint"), name)
            rule.type(en.t("password"), "secret1")
            rule.click(en.t("login"))
            rule.waitForText(en.t("tab_home"))
            assertEquals(name, runBlocking { app.settings.account.first().account })
        }
    }

    @Test fun forgotPasswordResetsAndLeadsBackToLogin() {
        val email = unique("forgot") + "@example.com"
        registerByApi(email, "oldpass1")
        launchApp().use {
            rule.click(en.t("login"))
            rule.click(en.t("forgot_password"))
            rule.type(en.t("account_hint"), email)
            rule.click(en.t("send_code"))
            // The code for a reset is logged under purpose reset, not register.
            rule.type(en.t("verify_code"), Stands.cloudCode(email, "reset"))
            rule.type(en.t("new_password"), "newpass1")
            rule.click(en.t("confirm"))
            rule.waitForText(en.t("reset_done"))
            // Only the new password is tried afterwards; success is the home tab showing.
            rule.click(en.t("login"))
            rule.type(en.t("account_hint"), email)
            rule.type(en.t("password"), "newpass1")
            rule.click(en.t("login"))
            rule.waitForText(en.t("tab_home"))
        }
    }

    @Test fun signOutFromSettingsReturnsToLogin() {
        signedIn(unique("out"), "secret1")
        // signedIn filled the store before launchApp, so the app opens on its tabs and the
        // settings tab can be pressed at once.
        launchApp().use {
            rule.click(en.t("tab_settings"))
            rule.click(en.t("logout"))
            // login_sub is text of the login screen, shown once the logout has taken effect.
            rule.waitForText(en.t("login_sub"))
            assertFalse(runBlocking { app.settings.account.first().isLoggedIn })
        }
    }

    @Test fun changeEmailWithCodeSentToTheNewAddress() {
        signedIn(unique("mail") + "@example.com", "secret1")
        val newEmail = unique("moved") + "@example.com"
        launchApp().use {
            rule.click(en.t("tab_settings"))
            rule.click(en.t("change_email"))
            rule.type(en.t("target_email"), newEmail)
            rule.click(en.t("send_code"))
            // The code is looked up under the new address and purpose change_email.
            rule.type(en.t("verify_code"), Stands.cloudCode(newEmail, "change_email"))
            rule.click(en.t("ok"))
            // No screen text is awaited; the store is polled, running the main looper, until its
            // account equals the new email.
            awaitMain { runBlocking { app.settings.account.first().account } == newEmail }
        }
    }

    @Test fun deleteAccountNeedsThePasswordThenReturnsToLogin() {
        val name = unique("gone")
        signedIn(name, "secret1")
        launchApp().use {
            rule.click(en.t("tab_settings"))
            rule.type(en.t("password"), "wrong-pw")
            rule.click(en.t("delete_account"))
            // The screen shows this literal message, not a translated key, for the wrong password;
            // the account must stay signed in.
            rule.waitForText("wrong password")
            assertTrue(runBlocking { app.settings.account.first().isLoggedIn })
            // Cleared first because type appends through performTextInput, which would leave
            // "wrong-pwsecret1" in the field.
            rule.field(en.t("password")).performTextClearance()
            rule.type(en.t("password"), "secret1")
            rule.click(en.t("delete_account"))
            rule.waitForText(en.t("login_sub"))
        }
        // Checked after the scenario closes, against the cloud's own check-account answer. The
        // match expects a space after the colon in its JSON.
        assertTrue(Stands.cloudPost("/check-account", """{"account":"$name"}""").contains("\"exists\": false"))
    }

    /**
     * Drives AuthViewModel without a screen, to check the error keys it maps cloud answers to.
     */
    @Test fun viewModelMapsCloudErrorsToKeys() {
        // The view model reads the cloud base from the settings that freshInstall emptied, so it
        // is set here.
        runBlocking { app.settings.saveCloudApiBase(Stands.cloudUrl) }
        val taken = unique("taken")
        registerByApi(taken, "secret1")
        // Runs one action on a new view model and polls until loading ends with an error or
        // success. It returns the error key, or null on success.
        fun errorOf(action: AuthViewModel.() -> Unit): String? {
            val vm = AuthViewModel(app)
            vm.action()
            awaitMain { !vm.state.value.loading && (vm.state.value.error != null || vm.state.value.success) }
            return vm.state.value.error
        }
        assertEquals("account_exists", errorOf { register(taken, "secret1", "", "") })
        // Five wrong passwords give login_failed each time. The sixth attempt gets too_many_tries
        // even with the right password, so the order of these lines matters.
        repeat(5) { assertEquals("login_failed", errorOf { login(taken, "nope!!") }) }
        assertEquals("too_many_tries", errorOf { login(taken, "secret1") })
        var reset: String? = null
        // resetPassword answers through a callback instead of state; its second argument is the
        // error key, here for a code that was never sent.
        AuthViewModel(app).resetPassword(taken, "000000", "another1") { _, e -> reset = e }
        awaitMain { reset != null }
        assertEquals("wrong_code", reset)
        // With the base set to an address the login cannot reach, the failure maps to
        // network_error.
        runBlocking { app.settings.saveCloudApiBase("http://127.0.0.1:9") }
        assertEquals("network_error", errorOf { login(taken, "secret1") })
    }
}
