/*
 * Shows the settings page, filling its cards from the flows on app.settings and sending every
 * change back through app.settings or AuthViewModel. Dialog flags, field text and msg are local
 * remember slots, so they reset when the screen leaves composition. Errors reach the user in two
 * ways: AuthViewModel reports them in authState.error, and the local actions report them in msg.
 * Both are passed through tr when shown. Signing out sets authState.loggedOut, and an effect
 * watches that flag to replace the whole back stack with the login route.
 */
package vip.yandao.shuziguajia.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.store.AccountState
import vip.yandao.shuziguajia.store.PairingState
import vip.yandao.shuziguajia.store.TeenModeState
import vip.yandao.shuziguajia.ui.auth.AuthViewModel
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

/**
 * hideBack only removes the top bar's back arrow; every card and dialog stays the same.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(nav: NavHostController, hideBack: Boolean = false) {
    // The cast throws if the application object is not DataOsApp. Every flow and write on this
    // screen goes through its settings.
    val app = LocalContext.current.applicationContext as DataOsApp
    val i18n = LocalI18n.current
    // Translates known error keys; unknown keys are shown as they are.
    fun tr(key: String?): String = when (key) { null -> ""; "not_logged_in" -> i18n.t("not_logged_in"); "too_many_tries" -> i18n.t("too_many_tries"); "network_error" -> i18n.t("network_error"); "wrong_code" -> i18n.t("wrong_code"); "password" -> i18n.t("password"); else -> key }
    val scope = rememberCoroutineScope()
    // Until each flow emits, these initial values are shown. Before the stored teen state arrives,
    // the limit field reads "40" and the zh-CN chip is the selected one.
    val account by app.settings.account.collectAsState(initial = AccountState(null, null, null, null))
    val pairing by app.settings.pairing.collectAsState(initial = PairingState("", null, null, null))
    val language by app.settings.language.collectAsState(initial = "zh-CN")
    val teen by app.settings.teenMode.collectAsState(initial = TeenModeState(false, false, 40, 0, ""))
    // The factory is used only when no AuthViewModel exists yet for the current
    // ViewModelStoreOwner. Later recompositions get the same instance, so its state persists.
    val authVm: AuthViewModel = viewModel(factory = AuthViewModel.factory(app))
    val authState by authVm.state.collectAsState()

    // This password field is separate from teenPwd, which holds the teen-mode PIN.
    var zjPwd by remember { mutableStateOf("") }
    var showXy by remember { mutableStateOf(false) }
    var showTeenXy by remember { mutableStateOf(false) }
    var changeEmail by remember { mutableStateOf(false) }
    var newEmail by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Holds an error key or raw error text rather than translated text. tr runs at display time,
    // so a language change also changes how a stored message is shown.
    var msg by remember { mutableStateOf<String?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var showTeenOff by remember { mutableStateOf(false) }
    var teenPwd by remember { mutableStateOf("") }
    // Field text, seeded from the stored daily limit (and again whenever it changes). The limit
    // line below shows this text.
    var min by remember(teen.dailyLimitMin) { mutableStateOf(teen.dailyLimitMin.toString()) }
    var confirmWipe by remember { mutableStateOf(false) }

    // The effect is keyed on loggedOut, so it runs again each time that value changes, and it
    // navigates only when the value is true. popUpTo(0) with inclusive empties the back stack,
    // which stops Back from returning here. launchSingleTop prevents a second login entry.
    LaunchedEffect(authState.loggedOut) {
        if (authState.loggedOut == true) nav.navigate("login") {
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(i18n.t("tab_settings")) },
                navigationIcon = {
                    if (!hideBack) {
                        IconButton(onClick = { nav.popBackStack() }) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null)
                        }
                    }
                },
            )
        },
    ) { pv ->
        Column(
            Modifier
                .padding(pv)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card(shape = RoundedCornerShape(16.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text(i18n.t("account"), style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    // A null account or id is shown as "-".
                    Text("${account.account ?: "-"} · id: ${account.id ?: "-"}")
                    // Sign-out is offered only while isLoggedIn is true.
                    if (account.isLoggedIn) Button({ authVm.signOut() }, Modifier.fillMaxWidth()) { Text(i18n.t("logout")) }
                }
            }
            Card(shape = RoundedCornerShape(16.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text(i18n.t("password"), style = MaterialTheme.typography.titleMedium)
                    OutlinedTextField(zjPwd, { zjPwd = it }, label = { Text(i18n.t("password")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row {
                        // The email and code fields are cleared before the dialog opens, so text
                        // from an earlier attempt does not carry over.
                        Button(onClick = { newEmail = ""; code = ""; changeEmail = true }, modifier = Modifier.weight(1f)) { Text(i18n.t("change_email")) }
                        Spacer(Modifier.width(8.dp))
                        // Sends whatever password is in the field, even an empty one. Errors come
                        // back through msg.
                        Button(onClick = { authVm.deleteAccount(zjPwd, "") { _, err -> msg = err } }, modifier = Modifier.weight(1f)) { Text(i18n.t("delete_account")) }
                    }
                    Spacer(Modifier.height(8.dp))
                    // This line and the msg line below can both show at once, since they come from
                    // separate sources.
                    if (authState.error != null) Text(tr(authState.error), color = MaterialTheme.colorScheme.error)
                    msg?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
                }
            }
            Card { Column(Modifier.padding(16.dp)) {
                // An empty deviceId is shown as "-".
                Text(i18n.t("pairing")); Text(pairing.deviceId.ifEmpty { "-" })
                Button({ nav.navigate("pair") }, Modifier.fillMaxWidth()) { Text(i18n.t("pairing")) }
            } }
            Card { Column(Modifier.padding(16.dp)) {
                // Each chip's selected state comes from the language flow, so the highlight moves
                // only after saveLanguage stores the value and the flow emits it.
                Text(i18n.t("language")); FilterChip(language == "zh-CN", { scope.launch { app.settings.saveLanguage("zh-CN") } }, { Text("中文") }); FilterChip(language == "en", { scope.launch { app.settings.saveLanguage("en") } }, { Text("English") }); FilterChip(language == "ja", { scope.launch { app.settings.saveLanguage("ja") } }, { Text("日本語") })
            } }
            Card { Column(Modifier.padding(16.dp)) {
                Text(i18n.t("disclaimer")); Button({ showXy = true }, Modifier.fillMaxWidth()) { Text(i18n.t("view_privacy")) }
            } }
            Card { Column(Modifier.padding(16.dp)) {
                Text(i18n.t("teen_mode"), style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                // Clears teenPwd, then opens the disable dialog if teen mode is on or the setup
                // dialog if it is off.
                Row { Button({ showTeenXy = true }, Modifier.weight(1f)) { Text(i18n.t("teen_agreement")) }; Spacer(Modifier.width(8.dp)); Button({ teenPwd = ""; if (teen.enabled) showTeenOff = true else showMenu = true }, Modifier.weight(1f)) { Text(if (teen.enabled) i18n.t("teen_disable_action") else i18n.t("teen_enable_action")) } }
                if (teen.enabled) {
                    // Uses integer division, so 150000 ms used today shows as 2. The limit figure
                    // is the field text, so after a cancelled edit it can differ from the stored
                    // limit until teen.dailyLimitMin changes again.
                    Text("${i18n.t("today_limit")}${min}${i18n.t("teen_minute_unit")}（${teen.usedMsToday / 60_000}）")
                    // Opens the same dialog used to switch teen mode on; while on, the parent PIN
                    // is checked and only the limit changes.
                    Button({ teenPwd = ""; showMenu = true }, Modifier.fillMaxWidth()) { Text(i18n.t("teen_limit_label")) }
                    Text(i18n.t("enhance_on")); Text(i18n.t("appeal_phone"))
                }
            } }
            Card { Column(Modifier.padding(16.dp)) {
                // The button only opens the confirmation dialog; wipeLocalData runs from that
                // dialog.
                Text(i18n.t("wipe_desc")); Button({ confirmWipe = true }, Modifier.fillMaxWidth()) { Text(i18n.t("confirm")) }
            } }
        }
    }
    // The dialog closes at once. msg is cleared inside the coroutine, so that happens only after
    // setAgreementAccepted returns.
    if (showXy) AlertDialog(onDismissRequest = { showXy = false }, confirmButton = { Button({ scope.launch { app.settings.setAgreementAccepted(true); msg = null }; showXy = false }) { Text(i18n.t("ok")) } }, dismissButton = { Button({ showXy = false }) { Text(i18n.t("cancel")) } }, title = { Text(i18n.t("disclaimer")) }, text = { Text(i18n.t("view_privacy")) })
    // Follows the same order as the disclaimer dialog, but calls setTeenAgreementAccepted.
    if (showTeenXy) AlertDialog(onDismissRequest = { showTeenXy = false }, confirmButton = { Button({ scope.launch { app.settings.setTeenAgreementAccepted(true); msg = null }; showTeenXy = false }) { Text(i18n.t("ok")) } }, dismissButton = { Button({ showTeenXy = false }) { Text(i18n.t("cancel")) } }, title = { Text(i18n.t("teen_agreement")) }, text = { Text(i18n.t("teen_agreement")) })
    // Off: saves the limit and the typed PIN. On: the PIN must match, then only the limit changes
    // (a wrong PIN stores the key "password", as the off dialog does). Limit text that is not a
    // whole number, such as "" or "4a", becomes 40. The write runs in the composition scope, so it
    // is cancelled if this screen leaves composition first.
    if (showMenu) AlertDialog(onDismissRequest = { showMenu = false }, confirmButton = { Button({ scope.launch { msg = if (!teen.enabled) { app.settings.enableTeenMode(teenPwd, min.toIntOrNull() ?: 40); null } else if (app.settings.verifyTeenPin(teenPwd)) { app.settings.setTeenDailyLimitMin(min.toIntOrNull() ?: 40); null } else "password" }; showMenu = false }) { Text(i18n.t("ok")) } }, dismissButton = { Button({ showMenu = false }) { Text(i18n.t("cancel")) } }, title = { Text(i18n.t("set_daily_limit")) }, text = { Column { OutlinedTextField(teenPwd, { teenPwd = it }, singleLine = true, label = { Text(i18n.t("password")) }); OutlinedTextField(min, { min = it }, singleLine = true, label = { Text(i18n.t("teen_limit_label")) }) } })
    // disableTeenMode returns whether the PIN was accepted. If it was not, msg becomes "password",
    // which tr shows as the translated password label. The dialog closes before that result
    // arrives.
    if (showTeenOff) AlertDialog(onDismissRequest = { showTeenOff = false }, confirmButton = { Button({ scope.launch { msg = if (app.settings.disableTeenMode(teenPwd)) null else "password" }; showTeenOff = false }) { Text(i18n.t("ok")) } }, dismissButton = { Button({ showTeenOff = false }) { Text(i18n.t("cancel")) } }, title = { Text(i18n.t("teen_disable_action")) }, text = { OutlinedTextField(teenPwd, { teenPwd = it }, singleLine = true, label = { Text(i18n.t("password")) }) })
    // Wipes only after the user has read what it clears.
    if (confirmWipe) AlertDialog(onDismissRequest = { confirmWipe = false }, confirmButton = { Button({ scope.launch { app.settings.wipeLocalData() }; confirmWipe = false }) { Text(i18n.t("confirm")) } }, dismissButton = { Button({ confirmWipe = false }) { Text(i18n.t("cancel")) } }, text = { Text(i18n.t("wipe_confirm_desc")) })
    // OK clears msg and closes the dialog straight after calling confirmChangeEmail. Any error it
    // reports later appears only in the password card, through authState.error. Send code leaves
    // the dialog open, so an error from changeEmailStart shows in the error line inside the
    // dialog.
    if (changeEmail) AlertDialog(onDismissRequest = { changeEmail = false }, confirmButton = { Button({ authVm.confirmChangeEmail(newEmail, code); changeEmail = false; msg = null }) { Text(i18n.t("ok")) } }, dismissButton = { Button({ changeEmail = false }) { Text(i18n.t("cancel")) } }, title = { Text(i18n.t("change_email")) }, text = { Column { Text(account.account ?: "-"); OutlinedTextField(newEmail, { newEmail = it }, label = { Text(i18n.t("target_email")) }, singleLine = true, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)); Button({ authVm.changeEmailStart(newEmail) }) { Text(i18n.t("send_code")) }; OutlinedTextField(code, { code = it }, label = { Text(i18n.t("verify_code")) }, singleLine = true); if (authState.error != null) Text(tr(authState.error), color = MaterialTheme.colorScheme.error) } })
}
