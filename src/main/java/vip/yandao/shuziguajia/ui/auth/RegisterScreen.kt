/*
 * Renders a registration form whose field values live in local Compose state, while account
 * checks, code sending, registration and the shared page state go through AuthViewModel. Each
 * change of the account text re-runs vm.checkAccount. The resulting pageState decides several
 * things: whether the account is flagged as taken, which channel the code is sent by, the
 * countdown, errors, loading and success. When codeChannel is "sms" or "email", a
 * verification-code row appears and becomes required before registering. Once success turns true,
 * the screen navigates to "main" and clears the back stack.
 */
package vip.yandao.shuziguajia.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

/** 注册页面 — 账号检查 / 验证码发送 / 密码确认 / 注册 */
@Composable
fun RegisterScreen(nav: NavController, app: DataOsApp) {
    val i18n = LocalI18n.current
    // The factory builds the view model from app; viewModel returns the same instance for this
    // owner across recompositions, so pageState is not lost while the screen is redrawn.
    val vm: AuthViewModel = viewModel(factory = AuthViewModel.factory(app))
    // collectAsState recomposes the screen whenever the view model emits a new state, so every
    // read of pageState below reflects the latest value.
    val pageState by vm.state.collectAsState()

    // These values are kept with remember, which survives recomposition but not configuration
    // changes, so typed text resets if the activity is recreated.
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var showPw by remember { mutableStateOf(false) }
    var showPw2 by remember { mutableStateOf(false) }

    // 账号变化时检查
    LaunchedEffect(account) { vm.checkAccount(account) }

    // 注册成功跳主页
    LaunchedEffect(pageState.success) {
        // The effect also runs once on first composition, when success is still false, so this
        // check keeps the screen from navigating before registration finishes.
        if (pageState.success) {
            nav.navigate("main") {
                // inclusive = true also removes the start destination, so pressing back from main
                // cannot return to this form or anything beneath it.
                popUpTo(nav.graph.startDestinationId) { inclusive = true }
            }
        }
    }

    val codeGroup = pageState.codeChannel
    // Only the exact values "sms" and "email" turn on code mode; any other value, including null,
    // hides the code row and drops the code requirement.
    val needCode = codeGroup == "sms" || codeGroup == "email"

    // The mismatch is only reported once the confirmation has text: password "abc123" with an
    // empty confirmation gives false, while "abc12" gives true.
    val pwMismatch = password2.isNotEmpty() && password != password2

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(i18n.t("register"), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(i18n.t("register_sub"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))

        // 账号
        OutlinedTextField(
            value = account, onValueChange = { account = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    when {
                        // Without a code channel the field gets the generic account label; "sms"
                        // asks for a phone number, and every other code channel asks for an email.
                        !needCode -> i18n.t("account")
                        codeGroup == "sms" -> i18n.t("phone")
                        else -> i18n.t("email")
                    }
                )
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        // accountExists comes from the view model's check of the current account and blocks the
        // register button while true.
        if (pageState.accountExists) {
            Spacer(Modifier.height(4.dp))
            Text(i18n.t("account_exists"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(12.dp))

        // 验证码（短信/邮箱模式才显示）
        if (needCode) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = code, onValueChange = { code = it },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    label = { Text(i18n.t("verify_code")) },
                    singleLine = true,
                )
                Spacer(Modifier.width(10.dp))
                // Sending requires a non-blank account, no running countdown and no request in
                // flight; "register" is passed to sendCode as the purpose of the code.
                OutlinedButton(
                    onClick = { vm.sendCode(account, "register") },
                    enabled = account.isNotBlank() && pageState.countdownSec == 0 && !pageState.loading,
                ) {
                    // While countdownSec is above zero the button shows the remaining seconds, for
                    // example "42s", and stays disabled until the count reaches 0.
                    Text(
                        if (pageState.countdownSec > 0) "${pageState.countdownSec}s"
                        else i18n.t("send_code"),
                        fontSize = 13.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 密码
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.t("password") + "（≥6）") },
            visualTransformation = if (showPw) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showPw = !showPw }) {
                    // Toggling showPw only switches the visual transformation; the stored password
                    // string is unchanged.
                    Text(if (showPw) i18n.t("hide") else i18n.t("show"))
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )

        Spacer(Modifier.height(12.dp))

        // 确认密码
        OutlinedTextField(
            value = password2, onValueChange = { password2 = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.t("password2")) },
            visualTransformation = if (showPw2) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showPw2 = !showPw2 }) {
                    Text(if (showPw2) i18n.t("hide") else i18n.t("show"))
                }
            },
            isError = pwMismatch,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // This message shows under the same condition as the field's isError flag, so both appear
        // and disappear together.
        if (pwMismatch) {
            Spacer(Modifier.height(4.dp))
            Text(i18n.t("pw_mismatch"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }

        Spacer(Modifier.height(12.dp))

        // 昵称（选填）
        OutlinedTextField(
            value = nickname, onValueChange = { nickname = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.t("nickname") + "（选填）") },
            singleLine = true,
        )

        // 错误
        Spacer(Modifier.height(8.dp))
        // Known error keys are translated, with "account" and "password" mapped to the field
        // labels; any other string is displayed as it is.
        pageState.error?.let { err ->
            Text(
                when (err) {
                    "account" -> i18n.t("account")
                    "password" -> i18n.t("password")
                    "wrong_code" -> i18n.t("wrong_code")
                    "account_exists" -> i18n.t("account_exists")
                    "network_error" -> i18n.t("network_error")
                    else -> err
                },
                color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
            )
            Spacer(Modifier.height(4.dp))
        }
        // Only the "code_sent" info key produces a message; any other info value renders nothing.
        pageState.info?.let { inf ->
            if (inf == "code_sent") {
                Text(i18n.t("code_sent"), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
            }
        }

        Spacer(Modifier.height(16.dp))

        // 注册按钮
        Button(
            onClick = {
                when {
                    // The button's enabled rule already requires matching passwords, a free
                    // account, a password of at least 6 characters, a code when needCode is true,
                    // and no loading. These branches re-check the first two at click time, testing
                    // the mismatch before the taken account. For example, a 5-character password
                    // keeps the button disabled.
                    password != password2 -> vm.setError("pw_mismatch")
                    pageState.accountExists -> vm.setError("account_exists")
                    else -> vm.register(account, password, nickname, code)
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = account.isNotBlank() && password.length >= 6 && password == password2
                      && !pageState.accountExists
                      && (!needCode || code.isNotBlank()) && !pageState.loading,
        ) {
            // While loading, a spinner replaces the label, and the enabled rule also disables the
            // button, which prevents a second register call.
            if (pageState.loading) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(i18n.t("register"), fontSize = 16.sp)
            }
        }

        Spacer(Modifier.height(12.dp))

        // This pushes "login" on top of the current stack, so this screen stays beneath it.
        TextButton(onClick = { nav.navigate("login") }) {
            Text(i18n.t("has_account"), fontSize = 13.sp)
        }

        Spacer(Modifier.height(8.dp))

        // Returns to whichever destination opened this screen, discarding the form state.
        TextButton(onClick = { nav.popBackStack() }) {
            RegisterScreenLabels.backArrow(this)
            Text(i18n.t("back"))
        }
    }
}
