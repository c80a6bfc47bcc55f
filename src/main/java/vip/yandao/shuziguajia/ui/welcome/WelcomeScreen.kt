/*
 * Renders the entry screen, with a gradient-circle logo, a title, localized tagline and offline
 * notes, and three stacked actions. Each action routes through the supplied NavController by route
 * string: "register", "login" or "main". Only the trial path removes this screen from the back
 * stack.
 */
package vip.yandao.shuziguajia.ui.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import vip.yandao.shuziguajia.ui.i18n.LocalI18n

@Composable
fun WelcomeScreen(nav: NavController) {
    // Strings come from the I18n provided through this composition local, so a newly provided
    // value recomposes the screen with new text.
    val i18n = LocalI18n.current
    // The background is applied before the padding, so the gradient fills the whole screen while
    // only the children are inset by 28dp on each side.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.background)))
            .padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        // The gradient is drawn with CircleShape, which turns the 88dp square box into a circle
        // behind the centered white glyph.
        Box(
            modifier = Modifier.size(88.dp).background(Brush.linearGradient(listOf(Color(0xFF3D7BFF), Color(0xFF7B5BFF))), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text("数", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(20.dp))
        // The title is a fixed literal rather than an i18n key, so it stays the same in every
        // language.
        Text("数字管家 DataOS", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(i18n.t("welcome_sub"), color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(i18n.t("offline_ok"), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
        Spacer(Modifier.height(36.dp))
        // Register and login navigate without popUpTo, so pressing back on those screens returns
        // here.
        Button(
            onClick = { nav.navigate("register") },
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text(i18n.t("register"), fontSize = 16.sp) }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = { nav.navigate("login") },
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text(i18n.t("login"), fontSize = 16.sp) }
        Spacer(Modifier.height(20.dp))
        // 免注册试用：直接进入主界面，并把欢迎页移出返回栈
        TextButton(onClick = {
            nav.navigate("main") { popUpTo("welcome") { inclusive = true } }
        }) { Text(i18n.t("try_local"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp) }
    }
}
