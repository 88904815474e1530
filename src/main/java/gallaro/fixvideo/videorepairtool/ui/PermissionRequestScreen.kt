/*
 * Shows a permission prompt with an image, a description and an Allow button, and routes taps
 * through requestPermission. The first tap calls the caller's onRequestPermission and records a
 * "permission_requested" flag in the activity's preferences. Later taps show a dialog that opens
 * this app's system settings page instead. When the user comes back from settings,
 * onOpenSettingResult runs. The caller owns the actual permission request and decides what to do
 * after each callback.
 */
package gallaro.fixvideo.videorepairtool.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.getActivity
import gallaro.fixvideo.videorepairtool.ui.theme.fab_background
import gallaro.fixvideo.videorepairtool.getVideoPermission

@Composable
fun PermissionRequestScreen(
    onRequestPermission: () -> Unit,
    onOpenSettingResult: () -> Unit,
    modifier: Modifier = Modifier,
){
    val context = LocalContext.current
    // The two weight(1f) spacers split the free height equally, so the image sits centred above
    // the text and button, which stay at the bottom.
    Column(modifier = Modifier.fillMaxSize(),verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
        Spacer(modifier = Modifier.weight(1f))
        Image(modifier = Modifier
            .size(160.dp)
            .align(alignment = Alignment.CenterHorizontally),  painter = painterResource(id = R.drawable.permission_bg), contentDescription = null)
        Spacer(modifier = Modifier.weight(1f))
        Column(modifier = Modifier
            .align(alignment = Alignment.CenterHorizontally)
            .padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(modifier = Modifier.padding(top = 16.dp), text = stringResource(R.string.allow_permission_description), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
            // The launcher has to be created during composition rather than inside onClick, and
            // remember keeps the same registration across recompositions. Its result is ignored,
            // so onOpenSettingResult fires on any return from settings, whether or not the
            // permission was granted.
            val settingLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()){
                onOpenSettingResult()
            }

            Button(modifier = Modifier.padding(vertical = 24.dp), onClick = {
                requestPermission(context, onRequestPermission, settingLauncher)
            }, colors = ButtonDefaults.buttonColors(containerColor = fab_background)) {
                Text("Allow", style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

private fun requestPermission(
    context: Context,
    onRequestPermission: () -> Unit,
    launcher: ActivityResultLauncher<Intent>,
) {
    // If no activity is found, the tap does nothing.
    val activity = context.getActivity()
    if (activity != null) {
        // This is true after a denial, but false before the first request and after a refusal for
        // good, which the app only tells apart by remembering its request. So a first tap asks
        // directly and later taps show the settings dialog.
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, getVideoPermission())
        // getPreferences uses a file private to this activity class, so the flag is kept per
        // activity and survives restarts.
        val preferences = activity.getPreferences(Context.MODE_PRIVATE)

        // Worked cases: on the first tap, rationale is false and the flag is false, so the app
        // asks directly. After one denial, rationale is true, so the dialog shows. Once the flag
        // is set, every later tap shows the dialog even when rationale is false.
        if (!shouldShowRationale && !preferences.getBoolean("permission_requested", false)) {
            // The flag is written before the request, so the next tap goes to the dialog whatever
            // the user answers.
            preferences.edit().putBoolean("permission_requested", true).apply()
            onRequestPermission()
        } else {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(activity.getString(R.string.permission_required))
            builder.setMessage(activity.getString(R.string.permission_denied_msg))
            builder.setPositiveButton(activity.getString(R.string.go_to_settings)) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package URI makes the settings screen open on this app's own details page.
                intent.data = Uri.fromParts("package", activity.packageName, null)
                // Launching through the launcher, rather than with startActivity, is what makes
                // the return from settings call onOpenSettingResult.
                launcher.launch(intent)
            }
            builder.setNegativeButton(activity.getString(R.string.cancel)) { di, _ ->
                di.dismiss()
            }
            builder.show()
        }
    }
}
