/*
 * Plays a repaired video and offers repair-again, save and share actions. Save and share are gated
 * behind a VIP check, and non-VIP users see a watermark over the video. VideoPreviewScreen reads
 * the repaired path from HomeViewModel and leaves at once if it is null; otherwise it builds one
 * ExoPlayer, feeds it the path and hosts it in a PlayerView. Local flags drive three overlays
 * drawn after the main column: an upgrade dialog, a progress dialog while saving, and a rating
 * dialog that a playback listener can raise. ProButton is the shared action button with an
 * optional Pro tag, and two helpers log analytics events with one parameter each.
 */
package gallaro.fixvideo.videorepairtool.ui

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import gallaro.fixvideo.videorepairtool.FB_EVENT_FIX_RESULT
import gallaro.fixvideo.videorepairtool.FB_EVENT_RATE_IN_APP
import gallaro.fixvideo.videorepairtool.FB_EVENT_REPAIR_AGAIN_CLICK
import gallaro.fixvideo.videorepairtool.FB_EVENT_SAVE_CLICK
import gallaro.fixvideo.videorepairtool.FB_EVENT_SHARE_CLICK
import gallaro.fixvideo.videorepairtool.FB_PARAM_FIX_RESULT
import gallaro.fixvideo.videorepairtool.FB_PARAM_RATING
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.VIDFIX_LINK
import gallaro.fixvideo.videorepairtool.VIDFIX_MARKET_ADDRESS
import gallaro.fixvideo.videorepairtool.data.UserPreferences
import gallaro.fixvideo.videorepairtool.getActivity
import gallaro.fixvideo.videorepairtool.isVip
import gallaro.fixvideo.videorepairtool.openAppOnStore
import gallaro.fixvideo.videorepairtool.sendFeedback
import gallaro.fixvideo.videorepairtool.ui.theme.fab_background
import gallaro.fixvideo.videorepairtool.ui.theme.sunset_orange
import gallaro.fixvideo.videorepairtool.viewmodel.HomeViewModel

@Composable
fun VideoPreviewScreen(
    navController: NavHostController,
    viewModel: HomeViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val fixedVideoPath = viewModel.fixedVideoPath
    // A null path means there is no repaired file. The effect is keyed on Unit, so it runs once to
    // toast, pop back and log. The return then stops composition before any state or player is
    // created, so nothing below ever sees a null path.
    if (fixedVideoPath == null) {
        LaunchedEffect(Unit) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_video_repair_failed),
                Toast.LENGTH_LONG
            ).show()
            navController.navigateUp()
            FirebaseCrashlytics.getInstance().log("Fixed video path is null")
        }
        return
    }
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var showProgressBar by remember { mutableStateOf(false) }
    // This is read once on first composition and changed afterwards only by the upgrade dialog's
    // onUpgraded. It controls the watermark and the Pro tags, while the save and share clicks call
    // isVip again at click time.
    var upgraded by remember { mutableStateOf(isVip(context)) }
    var showRatingDialog by remember {
        mutableStateOf(false)
    }
    val savedVideoUri = viewModel.saveVideoUri.collectAsState()

    // Remembered without keys, so one player survives every recomposition; the same instance goes
    // to the view, the dispose effect and the pause effect.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // Keyed on the path, so a different path yields a new MediaItem, which in turn re-runs the
    // playback effect below.
    val mediaItem = remember(fixedVideoPath) {
        MediaItem.fromUri(fixedVideoPath)
    }
    val scope = rememberCoroutineScope()
    val userPreferences = UserPreferences(context)

    // Playback is started here rather than in the view factory so that it follows the mediaItem
    // key. Setting playWhenReady before prepare makes the video start as soon as it has buffered.
    LaunchedEffect(mediaItem) {
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
        // The listener gets the screen's scope and preferences plus a callback that only raises
        // showRatingDialog; the dialog itself is composed at the end of this function.
        val playerListener = RatingPlaybackListener(viewModel = viewModel, coroutineScope = scope,
            userPreferences = userPreferences, context = context) { showRatingDialog = true } //Show a rating dialog
        exoPlayer.addListener(playerListener)
    }

    // Keyed on the uri value, so this runs on first composition and again whenever the flow yields
    // a different value. A null value does nothing; a non-null one closes the save progress dialog
    // and confirms with a toast.
    LaunchedEffect(savedVideoUri.value) {
        if (savedVideoUri.value != null) {
            showProgressBar = false
            Toast.makeText(
                context,
                context.getString(R.string.video_saved_successfully),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // Keyed on Unit, so the disposal returned by ExoPlayerDisposeEffect runs once, when this
    // screen leaves composition.
    DisposableEffect(Unit) {
        ExoPlayerDisposeEffect(exoPlayer, viewModel)
    }


    LifecycleResumeEffect(Unit) {
        // LifecyclePauseEffect must return the result whose block runs when the lifecycle drops
        // below resumed or the effect is disposed; it receives this effect scope and the player.
        LifecyclePauseEffect(this, exoPlayer)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) lets the video area take whatever height the two button rows below leave in
        // the column.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The factory runs only when the view is created, so the player and the hidden buttons
            // are set once. Because exoPlayer is remembered, the same player stays attached across
            // recompositions.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        player = exoPlayer
                        controllerAutoShow = false
                        setShowNextButton(false)
                        setShowPreviousButton(false)
                        setShowRewindButton(false)
                        setShowFastForwardButton(false)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
            )
            // The watermark and its upgrade button sit over the video whenever upgraded is false.
            // They vanish only after onUpgraded re-reads isVip as true.
            if(!upgraded) {
                Row(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(y = (-50).dp), // Adjust this value to change the vertical position
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.watermark),
                        modifier = Modifier.padding(end = 4.dp),
                        color = fab_background,
                        fontSize = 20.sp
                    )
                    Surface(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape),
                        color = sunset_orange
                    ) {
                        // RemoveWatermarkClick is created during composition; it is the click
                        // handler.
                        IconButton(onClick = RemoveWatermarkClick(context) {
                            // Only raises the flag; the upgrade dialog is composed after the
                            // column.
                            showUpgradeDialog = true
                        }) {
                            Icon(
                                imageVector = ImageVector.vectorResource(id = R.drawable.ic_upgrade_24_white),
                                contentDescription = "Upgrade",
                                modifier = Modifier.padding(2.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Repair again is never gated: showPro is false, and the click only logs and returns
            // to the previous screen.
            ProButton(
                onClick = {
                    FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_REPAIR_AGAIN_CLICK, null)
                    navController.navigateUp()
                }, imageVector = Icons.Default.Refresh,
                textId = R.string.repair_again,
                showPro = false
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {

            // The tag follows upgraded, but the gate calls isVip afresh, so the two can differ
            // until upgraded is refreshed. A VIP click shows the progress dialog before asking the
            // view model to save; the savedVideoUri effect hides it again.
            ProButton(onClick = {
                FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_SAVE_CLICK, null)
                if (isVip(context)) {
                    showProgressBar = true
                    viewModel.saveToGallery(context)
                } else {
                    showUpgradeDialog = true
                }
            }, imageVector = ImageVector.vectorResource(R.drawable.baseline_save_24),
                R.string.save, showPro = !upgraded
            )
            // Same gate as save, except that no progress dialog is shown before the view model's
            // share call.
            ProButton(onClick = {
                FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_SHARE_CLICK, null)
                if (isVip(context)) {
                    viewModel.share(context)
                } else {
                    showUpgradeDialog = true
                }
            }, imageVector = Icons.Default.Share,
                textId = R.string.share,
                showPro = !upgraded
            )
        }
    }
    // The overlays are composed after the column so they draw above it, and each one is closed by
    // resetting its own flag. onUpgraded re-reads isVip, so the watermark and tags change only if
    // the upgrade took effect.
    if (showUpgradeDialog) {
        UpgradeScreen(onDismissRequest = {
            showUpgradeDialog = false
        }, onUpgraded = {
            showUpgradeDialog = false
            upgraded = isVip(context)
        })
    }
    if (showProgressBar) {
        ProgressBarDialog()
    }
    if (showRatingDialog) {
        // Fewer than five stars leads to feedback; five opens the store listing and records the
        // rating in preferences. For example, 4 goes to sendFeedback and 5 goes to the store. In
        // both cases the dialog then closes and the star count is logged.
        RatingDialog(
            onDismissRequest = { showRatingDialog = false },
            onRate = { starCount ->
                if (starCount < 5) {
                    // getActivity may give null; then no feedback is sent, but the dialog still
                    // closes and the rating is still logged.
                    context.getActivity()?.let { activity ->
                        sendFeedback(activity)
                    }
                } else {
                    // Open the app in the store with the rating
                    openAppOnStore(context, VIDFIX_MARKET_ADDRESS, VIDFIX_LINK)
                    // Launched in the screen's scope so the preference write runs outside the
                    // click callback, after the store has been opened.
                    scope.launch {
                        markRatedByUser(userPreferences)
                    }
                }
                showRatingDialog = false
                logInAppRating(context, starCount)
            }
        )
    }
}

/**
 * Sends one FB_EVENT_FIX_RESULT event that carries the repair outcome as a boolean parameter.
 */
internal fun logFixedFeedback(context: Context, isFixed: Boolean) {
    val params = Bundle().apply {
        putBoolean(FB_PARAM_FIX_RESULT, isFixed)
    }
    FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_FIX_RESULT, params)
}

/**
 * Logs the raw star count from the rating dialog, for both the feedback branch and the store
 * branch.
 */
private fun logInAppRating(context: Context, rating: Int) {

    val extraParameter = Bundle().apply {
        putInt(FB_PARAM_RATING, rating)
    }
    FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_RATE_IN_APP, extraParameter)
}

/**
 * Draws an icon-and-label button with an optional Pro tag. The Box is only as large as the padded
 * button, so a tag aligned TopEnd overlaps the button's top-right corner.
 */
@Composable
fun ProButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    @StringRes textId: Int,
    showPro: Boolean
) {
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        val buttonColors = ButtonDefaults.buttonColors(containerColor = fab_background)
        Button(
            onClick = onClick,
            modifier = Modifier.padding(4.dp),
            colors = buttonColors,
        ) {
            // The content description is null because the label text beside the icon already names
            // the action.
            Icon(
                imageVector = imageVector,
                contentDescription = null,
                modifier = Modifier.padding(end = 8.dp)
            )
            Text(text = stringResource(id = textId))
        }
        // The tag comes after the button inside the Box, so it draws on top of it.
        if (showPro) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(sunset_orange, shape = RoundedCornerShape(4.dp))
            ) {
                Text(
                    text = "Pro",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 2.dp),
                    color = Color.White
                )
            }
        }
    }
}

/**
 * Renders the untagged variant with the share icon and label.
 */
@Preview
@Composable
fun ProButtonPreview() {
    ProButton(
        onClick = ProButtonPreviewOnClick,
        imageVector = Icons.Default.Share,
        textId = R.string.share,
        showPro = false
    )
}
