package vip.yandao.shuziguajia.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Anchor input fields composable, plus small state readers and writers used by the
// sub-drift and sub-offset sections.

private fun subDriftFirstValue(state: MutableState<String>): String = state.value

private fun subDriftSecondValue(state: MutableState<String>): String = state.value

private fun subDriftThirdValue(state: MutableState<String>): String = state.value

private fun subDriftFourthValue(state: MutableState<String>): String = state.value

private fun submitSubDrift(
    onSubmit: (Double?, Double?, Double?, Double?) -> Unit,
    firstState: MutableState<String>,
    secondState: MutableState<String>,
    thirdState: MutableState<String>,
    fourthState: MutableState<String>
) {
    onSubmit(
        subDriftFirstValue(firstState).toDoubleOrNull(),
        subDriftSecondValue(secondState).toDoubleOrNull(),
        subDriftThirdValue(thirdState).toDoubleOrNull(),
        subDriftFourthValue(fourthState).toDoubleOrNull()
    )
}

/**
 * The callback is remembered per onFirstChange or onSecondChange instance, so the wrapper is only
 * rebuilt when the caller passes a new lambda.
 */
@Composable
private fun AnchorFields(
    label: String,
    firstValue: String,
    secondValue: String,
    onFirstChange: (String) -> Unit,
    onSecondChange: (String) -> Unit
) {
    Column {
        Text(label, fontSize = 12.sp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Input is cut to 9 characters and reduced to digits and dots.
            OutlinedTextField(firstValue, remember(onFirstChange) { { v: String -> onFirstChange(v.take(9).filter { it.isDigit() || it == '.' }) } }, Modifier.weight(1f), singleLine = true, label = { Text("a", fontSize = 12.sp) }, textStyle = TextStyle(fontSize = 13.sp))
            // Cutting happens before filtering, so "12ab345678" keeps only "1234567". More than
            // one dot still gets through and ends up as null when submitted.
            OutlinedTextField(secondValue, remember(onSecondChange) { { v: String -> onSecondChange(v.take(9).filter { it.isDigit() || it == '.' }) } }, Modifier.weight(1f), singleLine = true, label = { Text("b", fontSize = 12.sp) }, textStyle = TextStyle(fontSize = 13.sp))
        }
    }
}

/**
 * Reading value during composition makes the caller recompose when the UI state changes.
 */
internal fun readUiState(state: State<PlayerViewModel.UiState>): PlayerViewModel.UiState = state.value

/**
 * Writing value recomposes every composable that reads this state.
 */
private fun setPlayerText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExactOffsetText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftFirstValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftSecondValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftThirdValue(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSubDriftFourthValue(state: MutableState<String>, value: String) {
    state.value = value
}
