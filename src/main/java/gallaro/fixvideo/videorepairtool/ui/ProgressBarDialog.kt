/*
 * Shows a modal spinner that ignores back presses and outside taps and has an empty
 * onDismissRequest, so it stays on screen until the caller stops composing it.
 */
package gallaro.fixvideo.videorepairtool.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun ProgressBarDialog() {
    Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
        CircularProgressIndicator(modifier = Modifier.size(80.dp))
    }
}
