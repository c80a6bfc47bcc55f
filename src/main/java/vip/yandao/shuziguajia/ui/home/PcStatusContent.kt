/*
 * Shows one row for the PC status card: a computer icon, the PC's name, a status line and, while
 * no PC is paired, a button that opens the "pair" route. The pairing state and the offline flag
 * together choose the icon tint, the status text and its color. The offline look appears only when
 * a PC is paired and pcOffline is true.
 */
package vip.yandao.shuziguajia.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import vip.yandao.shuziguajia.api.PcHealth
import vip.yandao.shuziguajia.store.PairingState
import vip.yandao.shuziguajia.ui.i18n.I18n

/** Content of the PC status card ([HomeScreen]); the receiver is the Card's column scope. */
@Composable
fun ColumnScope.PcStatusContent(
    nav: NavHostController,
    pairing: PairingState,
    pcOffline: Boolean,
    i18n: I18n,
    health: PcHealth?,
) {
    Row(
        Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While unpaired, the icon keeps the primary tint even if pcOffline is true.
        val tint =
            if (pairing.isPaired && pcOffline) {
                Color.Gray
            } else {
                MaterialTheme.colorScheme.primary
            }
        Icon(Icons.Filled.Computer, contentDescription = null, tint = tint)
        // weight(1f) gives the text column the leftover width, which pushes the pair button to the
        // row's end.
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                if (pairing.isPaired) {
                    // Uses the stored name first, then the name reported by health, then the
                    // localized default.
                    pairing.pcName ?: health?.pc_name ?: i18n.t("my_computer")
                } else {
                    i18n.t("my_computer")
                },
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                when {
                    // This case is checked first, so pcOffline has no effect until a PC is paired.
                    !pairing.isPaired -> i18n.t("pc_optional")
                    // If a paired PC is online but health is null, the line shows the online text
                    // plus " · DataOS " with no version after it.
                    pcOffline -> i18n.t("offline")
                    else -> i18n.t("online") + " · DataOS " + (health?.app_version ?: "")
                },
                style = MaterialTheme.typography.bodySmall,
                color =
                    if (pairing.isPaired && pcOffline) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
            )
        }
        if (!pairing.isPaired) {
            // remember(nav) keeps one click lambda across recompositions until nav changes.
            TextButton(remember(nav) { { nav.navigate("pair") } }) {
                PairButtonLabel(i18n)
            }
        }
    }
}

/** Label of the pair button shown while no PC is paired. */
@Composable
fun PairButtonLabel(i18n: I18n) {
    Text(i18n.t("pair_now"))
}
