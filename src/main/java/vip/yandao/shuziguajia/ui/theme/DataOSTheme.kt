package vip.yandao.shuziguajia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Brand = Color(0xFF3D7BFF)

/** The app's Material 3 theme: the brand blue on light or dark, as the system is set. */
@Composable
fun DataOSTheme(content: @Composable () -> Unit) {
    val scheme = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFF9DB8FF), primaryContainer = Color(0xFF1C3A80))
    } else {
        lightColorScheme(primary = Brand, primaryContainer = Color(0xFFDCE5FF))
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
