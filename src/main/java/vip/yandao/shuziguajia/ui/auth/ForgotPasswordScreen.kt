/*
 * Builds a password reset form in Compose that keeps the account, code and new password in local
 * state and reads loading, error, info, countdown and code channel from a shared AuthViewModel.
 * Each change to the account asks the model to detect a code channel. A result of "sms" or "email"
 * adds a verification code row with a send button that is locked during a countdown. Confirm
 * passes all three inputs to the model. Its callback flips the screen to a done message with a
 * button that returns to the login destination.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.ui.i18n.LocalI18n
import androidx.compose.runtime.collectAsState

@Composable
fun ForgotPasswordScreen(nav: NavController, app: DataOsApp) {
    val i18n = LocalI18n.current
    // The view model comes from the current ViewModelStoreOwner, so recompositions reuse one
    // instance; the factory receives app to build it.
    val model: AuthViewModel = viewModel(factory = AuthViewModel.factory(app))
    val uiState by model.state.collectAsState()

    // These values use remember, not rememberSaveable, so a configuration change such as rotation
    // clears the typed inputs and resetDone.
    var account by remember { mutableStateOf("") }
    var verifyCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // Only set to true, by a successful reset callback; nothing on this screen sets it back to
    // false.
    var resetDone by remember { mutableStateOf(false) }

    // 输入账号时检测渠道
    LaunchedEffect(account) {
        // Keyed on account, so every keystroke cancels the previous run and relaunches; it also
        // runs once on first composition with the empty string.
        model.detectChannel(account)
    }

    // Any other channel value hides the code row and also drops the code requirement from the
    // confirm button's enabled check.
    val showCodeField = uiState.codeChannel == "sms" || uiState.codeChannel == "email"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(i18n.t("forgot_password"), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = account,
            onValueChange = { account = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.t("account_hint")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))

        // 验证码
        if (showCodeField) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = verifyCode,
                    onValueChange = { verifyCode = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(i18n.t("verify_code")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Spacer(Modifier.width(10.dp))
                OutlinedButton(
                    onClick = { model.sendCode(account, "reset") },
                    enabled = account.isNotBlank() && uiState.countdownSec == 0 && !uiState.loading,
                ) {
                    Text(
                        if (uiState.countdownSec > 0) "${uiState.countdownSec}s" else i18n.t("send_code"),
                        fontSize = 13.sp,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 新密码
        OutlinedTextField(
            value = newPassword,
            onValueChange = { newPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.t("new_password")) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // The error keys account, password, wrong_code and network_error are translated; any other
        // error string is shown exactly as received.
        Spacer(Modifier.height(8.dp))

        // 错误
        uiState.error?.let { err ->
            Text(
                when (err) {
                    "account" -> i18n.t("account")
                    "password" -> i18n.t("password")
                    "wrong_code" -> i18n.t("wrong_code")
                    "network_error" -> i18n.t("network_error")
                    else -> err
                },
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(4.dp))
        }
        // Only the "code_sent" info value is rendered; any other info value shows nothing.
        uiState.info?.let { info ->
            if (info == "code_sent") {
                Text(i18n.t("code_sent"), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
            }
        }

        Spacer(Modifier.height(16.dp))

        // After success the confirm button is replaced, so the same form cannot submit a second
        // time.
        if (resetDone) {
            Text(i18n.t("reset_done"), color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { nav.popBackStack("login", inclusive = false) },
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) { Text(i18n.t("login"), fontSize = 16.sp) }
        } else {
            // Enabled state example: with a blank code field, a non-blank account and the password
            // "abc12" (5 chars), the button is disabled because of the length check.
            Button(
                onClick = {
                    model.resetPassword(account, verifyCode, newPassword) { ok, _ ->
                        if (ok) resetDone = true
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = account.isNotBlank() && newPassword.length >= 6 && (!showCodeField || verifyCode.isNotBlank()) && !uiState.loading,
            ) {
                // While loading, the spinner replaces the label, and the enabled check above also
                // disables the button.
                if (uiState.loading) {
                    CircularProgressIndicator(modifier = Modifier.height(20.dp).width(20.dp), strokeWidth = 2.dp)
                } else {
                    Text(i18n.t("confirm"), fontSize = 16.sp)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Unlike the login button, this pops only the top entry, returning to whichever screen
        // opened this one.
        TextButton(onClick = { nav.popBackStack() }) {
            ForgotPasswordScreenLabels.backArrow(this)
            Text(LocalI18n.current.t("back"))
        }
    }
}
