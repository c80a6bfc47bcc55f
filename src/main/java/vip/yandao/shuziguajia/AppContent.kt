package vip.yandao.shuziguajia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.store.TeenBlockReason
import vip.yandao.shuziguajia.ui.backup.BackupScreen
import vip.yandao.shuziguajia.ui.record.QuickRecordScreen
import vip.yandao.shuziguajia.ui.search.SearchScreen
import vip.yandao.shuziguajia.ui.i18n.LocalI18n
import java.util.Calendar

/** The app's navigation graph, behind the teen-mode gate. */
@Composable
internal fun AppContent(activity: MainActivity, app: DataOsApp, loggedIn: Boolean) {
    val nav = rememberNavController()
    val gateTick = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { gateTickLoop(gateTick) }
    LaunchedEffect(Unit) { teenUsageLoop(activity) }
    val teen by app.settings.teenMode.collectAsState(initial = null)
    val now = gateTick.longValue
    val hour = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
    val blocked = teen?.takeIf { it.enabled }?.blockedAt(hour, now)
    if (blocked != null) {
        TeenRestScreen(app, blocked)
        return
    }
    NavHost(nav, startDestination = if (loggedIn) "main" else "welcome") {
        composable("welcome") { with(WelcomeDestination(nav)) { invoke(it) } }
        composable("main") { with(MainDestination(nav, app)) { invoke(it) } }
        composable("register") { with(RegisterDestination(nav, app)) { invoke(it) } }
        composable("login") { with(LoginDestination(nav, app)) { invoke(it) } }
        composable("forgot") { with(ForgotPasswordDestination(nav, app)) { invoke(it) } }
        composable("settings") { with(SettingsDestination(nav)) { invoke(it) } }
        composable("pair") { with(PairDestination(nav)) { invoke(it) } }
        composable("search") { SearchScreen(nav) }
        composable("backup") { BackupScreen(nav) }
        composable("send") { with(SendDestination(nav)) { invoke(it) } }
        composable("tasks") { with(TasksDestination(nav)) { invoke(it) } }
        composable(
            "player?kind={kind}&id={id}&title={title}&url={url}&token={token}",
            arguments = listOf(
                navArgument("kind") { type = NavType.StringType; defaultValue = "url" },
                navArgument("id") { type = NavType.LongType; defaultValue = 0L },
                navArgument("title") { type = NavType.StringType; nullable = true },
                navArgument("url") { type = NavType.StringType; nullable = true },
                navArgument("token") { type = NavType.StringType; nullable = true },
            ),
        ) { with(PlayerDestination(nav)) { invoke(it) } }
        composable(
            "capture?autostart={autostart}",
            arguments = listOf(navArgument("autostart") { type = NavType.StringType; defaultValue = "0" }),
        ) { with(CaptureDestination(nav)) { invoke(it) } }
        composable("quickrecord") { QuickRecordScreen(nav) }
    }
    LaunchedEffect(activity.deepLink) { activity.navigateToDeepLink(nav) }
}

/** Rest time: shown instead of the app until a parent unlocks it with the PIN. */
@Composable
private fun TeenRestScreen(app: DataOsApp, reason: TeenBlockReason) {
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Text(i18n.t("teen_blocked_title"), fontSize = 26.sp, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(i18n.t(if (reason == TeenBlockReason.CURFEW) "teen_curfew" else "teen_limit_hit"))
            Spacer(Modifier.height(4.dp))
            Text(i18n.t("teen_parent_verify"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = pin, onValueChange = { pin = it; wrong = false },
                label = { Text(i18n.t("teen_pin_verify_label")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                isError = wrong, modifier = Modifier.fillMaxWidth(),
            )
            if (wrong) Text(i18n.t("teen_pin_wrong"), color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(12.dp))
            Button(onClick = {
                scope.launch {
                    if (app.settings.verifyTeenPin(pin)) app.settings.parentUnlock(15) else wrong = true
                }
            }, modifier = Modifier.fillMaxWidth()) { Text(i18n.t("teen_parent_unlock")) }
        }
    }
}
