package vip.yandao.shuziguajia.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import vip.yandao.shuziguajia.DataOsApp
import vip.yandao.shuziguajia.api.CloudApi

/**
 * 账号 ViewModel：发验证码 / 注册 / 登录 / 重置密码 / 登出。
 * 成功登录或注册后把 token 落库，状态由 SettingsStore.account 呈现。
 */
class AuthViewModel(private val app: DataOsApp) : ViewModel() {

    /**
     * Every state change replaces this snapshot with copy() on the current value, so fields left
     * out keep their old value: an error from sendCode stays until clearInfo or the next request
     * resets it. The error and info fields hold short keys such as "wrong_code", not display text.
     */
    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val info: String? = null,
        val codeChannel: String? = null,
        val codeSent: Boolean = false,
        val success: Boolean = false,
        val loggedOut: Boolean = false,
        val countdownSec: Int = 0,          // 验证码重发冷却秒数
        val accountExists: Boolean = false, // 账号是否已注册
    )

    /**
     * Only this class writes the mutable flow; observers get the read-only state view below.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    /**
     * Maps server status codes to error keys: 409 gives "account_exists", 401 "login_failed", 429
     * "too_many_tries" and 422 "wrong_code". Any other CloudException uses its message, so code
     * 500 with message "boom" yields "boom". A non-Cloud throwable, or a null message, yields
     * "network_error".
     */
    private fun errText(e: Throwable): String = when {
        e is CloudApi.CloudException && e.code == 409 -> "account_exists"
        e is CloudApi.CloudException && e.code == 401 -> "login_failed"
        e is CloudApi.CloudException && e.code == 429 -> "too_many_tries"
        e is CloudApi.CloudException && e.code == 422 -> "wrong_code"
        else -> (e as? CloudApi.CloudException)?.message ?: "network_error"
    }

    /**
     * Lets the UI report its own validation errors through the same error field.
     */
    fun setError(msg: String) { _state.value = _state.value.copy(error = msg) }

    /**
     * Clears info and error together, so a shown message and a stale error both disappear.
     */
    fun clearInfo() { _state.value = _state.value.copy(info = null, error = null) }

    /** 探测账号对应的验证码渠道。 */
    fun detectChannel(account: String) {
        val a = account.trim()
        // The channel and codeSent are reset before the length check, so shortening the account
        // below 5 characters still clears a stale channel without sending a request.
        _state.value = _state.value.copy(codeChannel = null, codeSent = false)
        if (a.length < 5) return
        viewModelScope.launch {
            // Failures are ignored, which leaves codeChannel null.
            runCatching { app.cloud.detectChannel(a) }
                .onSuccess { r -> _state.value = _state.value.copy(codeChannel = r.channel) }
        }
    }

    /** 预检账号是否已注册，同时更新验证码渠道；失败时不提示。 */
    fun checkAccount(account: String) {
        val a = account.trim()
        // Also resets accountExists, so a failed or skipped check reads as "not registered".
        _state.value = _state.value.copy(codeChannel = null, codeSent = false, accountExists = false)
        if (a.length < 5) return
        viewModelScope.launch {
            runCatching { app.cloud.checkAccount(a) }
                .onSuccess { r ->
                    _state.value = _state.value.copy(codeChannel = r.channel, accountExists = r.exists)
                }
        }
    }

    /** 发送验证码，purpose 默认 "register"。 */
    fun sendCode(account: String, purpose: String = "register") {
        val a = account.trim()
        // Only emptiness is checked here; register applies its own length rules.
        if (a.isEmpty()) { _state.value = _state.value.copy(error = "account"); return }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching { app.cloud.sendCode(a, purpose) }
                .onSuccess {
                    // countdownSec must be set to 60 before startCountdown, because the loop exits
                    // at once while the value is 0.
                    _state.value = _state.value.copy(
                        loading = false, codeSent = true, info = "code_sent",
                        countdownSec = 60,
                    )
                    startCountdown()
                }
                .onFailure { e -> _state.value = _state.value.copy(loading = false, error = errText(e)) }
        }
    }

    /**
     * Counts countdownSec down by one per second until it reaches 0, so 60 takes about 60 seconds.
     * The old job is cancelled first, so a resend doesn't run two loops that would subtract 2 each
     * second.
     */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            while (_state.value.countdownSec > 0) {
                delay(1000L)
                _state.value = _state.value.copy(countdownSec = _state.value.countdownSec - 1)
            }
        }
    }

    /**
     * Holds the running countdown so a resend or onCleared can cancel it.
     */
    private var countdownJob: Job? = null

    fun register(account: String, password: String, nickname: String, code: String) {
        val a = account.trim()
        // The account needs at least 4 characters after trimming and the password at least 6
        // untrimmed. A blank nickname or code is sent as null.
        if (a.length < 4) { _state.value = _state.value.copy(error = "account"); return }
        if (password.length < 6) { _state.value = _state.value.copy(error = "password"); return }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching {
                val r = app.cloud.register(a, password, nickname.ifBlank { null }, code.ifBlank { null })
                // Saving the tokens happens inside runCatching, so a failed save is reported as an
                // error and success is set only after the account is stored.
                app.settings.saveAccount(r.accessToken, r.refreshToken, r.user.account, r.user.nickname, r.user.id)
                r
            }
                .onSuccess { _state.value = _state.value.copy(loading = false, success = true) }
                .onFailure { e -> _state.value = _state.value.copy(loading = false, error = errText(e)) }
        }
    }

    fun login(account: String, password: String) {
        val a = account.trim()
        // Login does no local validation; empty input goes to the server as is.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching {
                val r = app.cloud.login(a, password)
                app.settings.saveAccount(r.accessToken, r.refreshToken, r.user.account, r.user.nickname, r.user.id)
                r
            }
                .onSuccess { _state.value = _state.value.copy(loading = false, success = true) }
                .onFailure { e -> _state.value = _state.value.copy(loading = false, error = errText(e)) }
        }
    }

    /** 重置密码，结果通过 onDone 回调。 */
    fun resetPassword(account: String, code: String, newPassword: String, onDone: (Boolean, String?) -> Unit) {
        // This never touches _state, so the result reaches the caller only through onDone. The
        // password length is checked untrimmed, while account and code are trimmed.
        if (newPassword.length < 6) { onDone(false, "password"); return }
        viewModelScope.launch {
            runCatching { app.cloud.resetPassword(account.trim(), code.trim(), newPassword) }
                .onSuccess { onDone(true, null) }
                .onFailure { e -> onDone(false, errText(e)) }
        }
    }

    /** 更换邮箱第一步：向新邮箱发验证码。 */
    fun changeEmailStart(email: String) = sendCode(email, "change_email")

    /** 更换邮箱第二步：新邮箱 + 验证码提交成功后，本地账号随之更新。 */
    fun confirmChangeEmail(email: String, code: String) {
        val e = email.trim()
        if (e.isEmpty()) { _state.value = _state.value.copy(error = "account"); return }
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            // Reads the stored account once instead of observing it.
            val acc = app.settings.account.first()
            val token = acc.accessToken
            // Without an access token no request is made and "not_logged_in" is shown.
            if (token == null) { _state.value = _state.value.copy(loading = false, error = "not_logged_in"); return@launch }
            runCatching { app.cloud.changeEmail(token, e, code.trim()) }
                .onSuccess { u ->
                    app.settings.saveAccount(token, acc.refreshToken.orEmpty(), u.account, u.nickname, u.id)
                    _state.value = _state.value.copy(loading = false)
                }
                .onFailure { err -> _state.value = _state.value.copy(loading = false, error = errText(err)) }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // The server logout is called only for a non-empty token. The local account is cleared
            // and loggedOut is set either way.
            val token = app.settings.account.first().accessToken
            if (!token.isNullOrEmpty()) app.cloud.logout(token)
            app.settings.clearAccount()
            _state.value = _state.value.copy(loggedOut = true)
        }
    }

    /**
     * 注销账号：服务端删除成功后清空本地登录态。
     * 验证码为空时不传。
     */
    fun deleteAccount(password: String, code: String, onDone: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val token = app.settings.account.first().accessToken
            // A null token ends with "not_logged_in" and no server call.
            if (token == null) { onDone(false, "not_logged_in"); return@launch }
            runCatching { app.cloud.deleteAccount(token, password, code.ifBlank { null }) }
                .onSuccess {
                    // Local login state is cleared and loggedOut is set before onDone runs, so the
                    // callback already sees the signed-out state.
                    app.settings.clearAccount()
                    _state.value = _state.value.copy(loggedOut = true)
                    onDone(true, null)
                }
                .onFailure { e -> onDone(false, errText(e)) }
        }
    }

    override fun onCleared() {
        countdownJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Supplies the app instance the constructor needs. Whatever class is requested, it always
         * returns an AuthViewModel cast to T.
         */
        fun factory(app: DataOsApp): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(app) as T
            }
    }
}
