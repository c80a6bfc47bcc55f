package vip.yandao.shuziguajia.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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

@Composable
fun LoginScreen(nav: NavController, app: DataOsApp) {
    val i18n = LocalI18n.current
    val vm: AuthViewModel = viewModel(factory = AuthViewModel.factory(app))
    val uiState by vm.state.collectAsState()

    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPw by remember { mutableStateOf(false) }

    // 登录成功进主页，清空返回栈
    LaunchedEffect(uiState.success) {
        if (uiState.success) {
            nav.navigate("main") {
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(i18n.t("login"), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(i18n.t("login_sub"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = account, onValueChange = { account = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.t("account_hint")) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password, onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(i18n.t("password")) },
            visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showPw = !showPw }) {
                    Icon(
                        if (showPw) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = i18n.t("show_password"),
                    )
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )

        Spacer(Modifier.height(8.dp))
        uiState.error?.let { err ->
            Text(
                when (err) {
                    "login_failed" -> i18n.t("login_failed")
                    "too_many_tries" -> i18n.t("too_many_tries")
                    "network_error" -> i18n.t("network_error")
                    else -> err
                },
                color = MaterialTheme.colorScheme.error, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = { vm.login(account, password) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = account.isNotBlank() && password.isNotEmpty() && !uiState.loading,
        ) {
            if (uiState.loading) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(i18n.t("login"), fontSize = 16.sp)
            }
        }

        Spacer(Modifier.height(12.dp))
        TextButton(onClick = { nav.navigate("forgot") }) { Text(i18n.t("forgot_password"), fontSize = 13.sp) }
        TextButton(onClick = { nav.navigate("register") }) { Text(i18n.t("no_account"), fontSize = 13.sp) }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = { nav.popBackStack() }) {
            LoginScreenLabels.backArrow(this)
            Text(i18n.t("back"))
        }
    }
}
