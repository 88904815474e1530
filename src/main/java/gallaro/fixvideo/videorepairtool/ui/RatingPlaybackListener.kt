/*
 * Counts each finished playback as a fixed video and, for users who have not rated yet, may ask
 * whether the video was fixed, with a yes answer leading on to the rating dialog. Once the view
 * model's isRatingRequested flag is set, later end events are ignored, and the preference reads
 * and writes run in the given coroutine scope.
 */
package gallaro.fixvideo.videorepairtool.ui

import android.content.Context

import androidx.appcompat.app.AlertDialog
import androidx.media3.common.Player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.data.UserPreferences
import gallaro.fixvideo.videorepairtool.isTriangularNumber
import gallaro.fixvideo.videorepairtool.viewmodel.HomeViewModel

/** Asks for fix feedback once playback ends, on triangular counts of fixed videos. */
internal class RatingPlaybackListener(
    private val viewModel: HomeViewModel,
    private val coroutineScope: CoroutineScope,
    private val userPreferences: UserPreferences,
    private val context: Context,
    private val showRatingDialog: () -> Unit
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        if (playbackState == Player.STATE_ENDED && !viewModel.isRatingRequested) {
            // The flag is set before launching, so repeated STATE_ENDED callbacks cannot raise the
            // counter twice.
            viewModel.isRatingRequested = true
            coroutineScope.launch {
                // The count grows even for users who already rated; only the question is skipped
                // for them.
                userPreferences.incrementFixedNumber()
                if (userPreferences.getUserRated()) return@launch
                val fixedNumber = userPreferences.getFixedNumber()
                if (isTriangularNumber(fixedNumber)) {
                    AlertDialog.Builder(context).apply {
                        setMessage(context.getString(R.string.is_video_fixed))
                        setNegativeButton(context.getString(R.string.no)) { dialog, _ ->
                            logFixedFeedback(context, false)
                            dialog.dismiss()
                        }
                        setPositiveButton(context.getString(R.string.yes_fixed)) { dialog, _ ->
                            logFixedFeedback(context, true)
                            dialog.dismiss()
                            // This runs only after a yes answer, once the feedback dialog is
                            // dismissed.
                            showRatingDialog()
                        }
                        show()
                    }
                }
            }
        }
    }
}
