package gallaro.fixvideo.videorepairtool.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.core.text.HtmlCompat
import androidx.navigation.NavHostController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import gallaro.fixvideo.videorepairtool.AppScreen
import gallaro.fixvideo.videorepairtool.FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRECT
import gallaro.fixvideo.videorepairtool.FB_EVENT_REPAIR_CLICK
import gallaro.fixvideo.videorepairtool.FB_EVENT_REPAIR_FAILED
import gallaro.fixvideo.videorepairtool.FB_PARAM_CORRUPT_PATH
import gallaro.fixvideo.videorepairtool.FB_PARAM_REFERENCE_PATH
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.getVideoInfo
import gallaro.fixvideo.videorepairtool.isValidReference
import gallaro.fixvideo.videorepairtool.model.Video
import gallaro.fixvideo.videorepairtool.toAnnotatedString
import gallaro.fixvideo.videorepairtool.ui.theme.fab_background
import gallaro.fixvideo.videorepairtool.ui.theme.Lesser_grey
import gallaro.fixvideo.videorepairtool.viewmodel.HomeViewModel
import timber.log.Timber

@Composable
fun RepairScreen(
    navController: NavHostController,
    viewModel: HomeViewModel,
    modifier: Modifier = Modifier
) {
    val localContext = LocalContext.current
    // The early return skips the whole layout, so the non-null assertion below is reached only
    // after this check passed in the same composition.
    if (viewModel.corruptedVideo == null) {
        // Keyed on Unit, the toast, log and navigateUp run once while this branch stays composed,
        // not on every recomposition.
        LaunchedEffect(Unit) {
            // When launch this screen, the view model should have corrupted path
            Toast.makeText(
                localContext,
                localContext.getString(R.string.invalid_video),
                Toast.LENGTH_LONG
            ).show()
            FirebaseCrashlytics.getInstance().log("Corrupted video is null")
            // pop back stack
            navController.navigateUp()
        }
        return
    }
    val corruptedVideo = viewModel.corruptedVideo!!
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Collecting isFixed as Compose state makes a change recompose this screen and restart the
        // effect keyed on it.
        val isFixed by viewModel.isFixed.collectAsState()
        // Kept with remember only, so the flag survives recomposition but not recreation of the
        // activity.
        var showProgressBar by remember { mutableStateOf(false) }
        // The effect restarts on each change of isFixed but acts only on true; both outcomes hide
        // the progress dialog first and end with resetFixedState.
        LaunchedEffect(isFixed) {
            if (isFixed) {
                showProgressBar = false
                // A finished repair with no fixedVideoPath counts as a failure, so the user gets a
                // toast instead of the preview.
                if (null != viewModel.fixedVideoPath) {
                    navController.navigate(AppScreen.VideoPreview.name)
                } else {
                    Toast.makeText(
                        localContext,
                        localContext.getString(R.string.toast_video_repair_failed),
                        Toast.LENGTH_LONG
                    ).show()
                    // The safe calls let a missing video put a null path into the failure event
                    // rather than throw.
                    val bundle = Bundle()
                    bundle.putString(FB_PARAM_CORRUPT_PATH, viewModel.corruptedVideo?.path)
                    bundle.putString(FB_PARAM_REFERENCE_PATH, viewModel.referenceVideo?.path)
                    FirebaseAnalytics.getInstance(localContext).logEvent(FB_EVENT_REPAIR_FAILED, bundle)
                }
                viewModel.resetFixedState()
            }
        }
        // Picks a reference video and offers another pick when it is not valid
        var videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>? = null
        videoLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri: Uri? ->
            uri?.let {
                // isValid stays false when getVideoInfo returns null, isValidReference rejects the
                // path, or parsing throws; in each case the earlier referenceVideo is kept and the
                // dialog is shown.
                var isValid = false
                try {
                    val info = getVideoInfo(localContext, it)
                    if (isValidReference(info?.path)) {
                        viewModel.referenceVideo = info
                        isValid = true
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    Timber.d("Error when parsing reference")
                }
                videoLauncher?.let { launcher ->
                    if (!isValid) {
                        showInvalidRefDialog(localContext, launcher)
                    }
                }
            }
        }

        Text(
            text = stringResource(R.string.corrupted_video_title),
            modifier = Modifier.padding(start = 16.dp, top = 8.dp)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(Lesser_grey),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = corruptedVideo.name,
                modifier = Modifier
                    .padding(16.dp)
                    .weight(1f, false)
            )
        }

        // With a reference chosen, the change view and repair button are shown; without one, only
        // the add-reference prompt.
        val referenceVideo = viewModel.referenceVideo
        referenceVideo?.let { refVideo ->
            ChangeReferenceView(videoLauncher, refVideo)

            // weight(1f) takes the Column's free height, which pushes the repair button to the
            // bottom.
            Spacer(modifier = modifier.weight(1f))
            RepairButton({
                FirebaseAnalytics
                    .getInstance(localContext)
                    .logEvent(FB_EVENT_REPAIR_CLICK, null)
                // The progress dialog appears before fix starts and is hidden only by the isFixed
                // effect above.
                showProgressBar = true
                viewModel.fix(localContext)
            })
        } ?: kotlin.run {
            AddReferenceView(videoLauncher)
        }
        if (showProgressBar) {
            ProgressBarDialog()
        }
    }
}

fun showInvalidRefDialog(
    context: Context,
    videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    val builder = AlertDialog.Builder(context)
    builder.setTitle(context.getString(R.string.invalid_reference_video))
    // getText keeps any styling in the resource, where getString would drop it.
    builder.setMessage(context.getText(R.string.dialog_msg_invalid_ref_video))
    builder.setNegativeButton(R.string.cancel) { dialog, _ ->
        dialog.dismiss()
    }
    builder.setPositiveButton(context.getString(R.string.select_another)) { dialog, _ ->
        videoLauncher.launch(arrayOf("video/*"))
        dialog.dismiss()
    }
    builder.show()
}

/**
 * Emits its texts and row straight into the caller's Column, with no container of its own. It
 * shows the reference explanation and the chosen video's name, plus an underlined upper-case
 * change label that relaunches the shared picker.
 */
@Composable
fun ChangeReferenceView(
    videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    refVideo: Video,
    modifier: Modifier = Modifier
) {
    val annotatedString = getAnnotatedString(R.string.reference_explaination)
    Text(
        text = annotatedString,
        modifier = Modifier.padding(16.dp)
    )
    Text(
        text = stringResource(R.string.reference_video_title),
        modifier = Modifier.padding(start = 16.dp, top = 8.dp)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(Lesser_grey),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f, false) lets a long name shrink within the row without forcing it to fill, so
        // the change label keeps its width at the right edge.
        Text(
            text = refVideo.name,
            modifier = Modifier
                .padding(16.dp)
                .weight(1f, false)
        )
        // Right align change text button
        Text(
            text = stringResource(R.string.change).uppercase(),
            modifier = Modifier
                .padding(end = 16.dp)
                .clickable {
                    videoLauncher.launch(arrayOf("video/*"))
                },
            textDecoration = TextDecoration.Underline
        )
    }
    Text(
        text = stringResource(R.string.change_suggestion),
        modifier = Modifier.padding(start = 16.dp),
        style = MaterialTheme.typography.bodySmall,
        fontStyle = FontStyle.Italic
    )
}

/**
 * Shown only while no reference video is set. Its button opens the shared video picker and then
 * logs the open-document analytics event; the pick's result is handled by the callback in
 * RepairScreen.
 */
@Composable
fun AddReferenceView(videoLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = getAnnotatedString(R.string.add_reference_explaination),
        )
    }

    Button(
        onClick = {
            videoLauncher.launch(arrayOf("video/*"))
            FirebaseAnalytics.getInstance(context)
                .logEvent(FB_EVENT_OPEN_DOCUMENT_TREE_FOR_CORRECT, null)
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = fab_background)
    ) {
        // Button content
        Text(
            text = stringResource(R.string.add_reference_video),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Parses the string resource as HTML in compact mode into a Spanned, then turns it into an
 * AnnotatedString so its markup can show in a Compose Text. It must be composable because
 * stringResource reads the current composition.
 */
@Composable
private fun getAnnotatedString(resId: Int): AnnotatedString {
    val html = HtmlCompat.fromHtml(
        stringResource(resId),
        HtmlCompat.FROM_HTML_MODE_COMPACT
    )
    return html.toAnnotatedString()
}

/**
 * A full-width button styled like the add-reference button; what a click does is left entirely to
 * onRepairClick.
 */
@Composable
fun RepairButton(onRepairClick: () -> Unit, modifier: Modifier = Modifier) {
    Button(
        onClick = onRepairClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = fab_background)
    ) {
        // Button content
        Text(
            text = stringResource(R.string.repair_video_label),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            textAlign = TextAlign.Center
        )
    }
}
