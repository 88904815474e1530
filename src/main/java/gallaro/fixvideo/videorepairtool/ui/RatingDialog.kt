/*
 * Shows a full-width dialog where the user picks a one-to-five star rating and then confirms it. A
 * single remembered int, starting at -1, holds the chosen star count. The headline, subtitle, star
 * images, face image and button label are all picked from that value, so tapping a star redraws
 * the whole card. The confirm button passes the value to onRate but does not close the dialog,
 * which stays on screen while the caller keeps composing it. Back press or an outside tap calls
 * onDismissRequest without a rating.
 */
package gallaro.fixvideo.videorepairtool.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.ui.theme.dim_orange
import gallaro.fixvideo.videorepairtool.ui.theme.fab_background

/**
 * onRate only ever receives 1 to 5, since the stars set values in that range and the button is
 * disabled while the value is still -1.
 */
@Composable
fun RatingDialog(onDismissRequest: () -> Unit, onRate: (rate: Int) -> Unit) {

    // With usePlatformDefaultWidth off, the content can span the window width, so the outer Box's
    // 20dp horizontal padding sets the side margins.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )

    ) {
        // -1 means no star has been picked yet
        val rate = remember { mutableIntStateOf(-1) }
        // Box draws its children in order: first the white circle, then the card pushed 60dp down,
        // and last the face image on top of both.
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
        ) {
            // Radius 56dp is half of 112dp, giving a full circle. The card starts 60dp lower, so
            // the top 52dp of the circle shows above the card's edge as a white badge behind the
            // face.
            Box(
                modifier = Modifier
                    .size(112.dp)
                    .clip(RoundedCornerShape(56.dp))
                    .background(Color.White)
                    .align(Alignment.TopCenter)
            )
            // Padding comes before clip and background, so the white, rounded area begins below
            // the 60dp gap instead of filling it.
            Column(
                modifier = Modifier
                    .padding(top = 60.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each star count has its own headline, and -1 falls to the default prompt. The
                // style switches to titleMedium once a star is chosen. The 48dp top padding keeps
                // the text below the face image, which reaches 40dp into the card (100dp size
                // minus the 60dp offset).
                Text(
                    text = stringResource(
                        when (rate.value) {
                            1 -> R.string.horrible
                            2 -> R.string.bad
                            3 -> R.string.average
                            4 -> R.string.good
                            5 -> R.string.we_love_you_too
                            else -> R.string.working_hard
                        }
                    ),
                    modifier = Modifier.padding(start = 16.dp, top = 48.dp, end = 16.dp),
                    textAlign = TextAlign.Center,
                    style = if (rate.value != -1)
                        MaterialTheme.typography.titleMedium
                    else
                        MaterialTheme.typography.bodyLarge
                )
                // Ratings 1, 2 and 3 share one message. For example, a rating of 2 shows
                // need_feedback, while only 4 and 5 get their own text.
                Text(
                    text = stringResource(
                        when (rate.value) {
                            1, 2, 3 -> R.string.need_feedback
                            4 -> R.string.how_get_5_stars
                            5 -> R.string.rate_5_stars_on_google_play
                            else -> R.string.consider_rating_us
                        }
                    ),
                    modifier = Modifier.padding(top = 16.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge
                )

                Column(
                    modifier = Modifier
                        .wrapContentWidth()
                        .wrapContentHeight()
                        .padding(top = 16.dp),
                ) {
                    Row(
                        modifier = Modifier.wrapContentWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Star i is filled when i is at most the rating. With a rating of 3, stars
                        // 1 to 3 are filled and 4 and 5 are empty; with -1, none are. Tapping star
                        // i sets the rating to i, and no tap returns it to -1.
                        for (i in 1..5) {
                            Image(
                                painter = painterResource(
                                    if (i <= rate.value) R.drawable.ic_star_filled
                                    else R.drawable.ic_star_not_filled
                                ),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(48.dp)
                                    .clickable {
                                        rate.value = i
                                    }
                            )
                        }
                    }
                    // This arrow is aligned to the right end of the inner Column and shares its
                    // dim_orange tint with the caption that follows.
                    Image(
                        painter = painterResource(R.drawable.baseline_turn_sharp_right_24),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .size(24.dp)
                            .align(Alignment.End),
                        colorFilter = ColorFilter.tint(dim_orange)
                    )
                }
                Text(
                    text = stringResource(R.string.the_best_we_can_get),
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(end = 32.dp),
                    color = dim_orange,
                    fontSize = 13.sp,
                )
                // The button stays disabled until a star is tapped, so onRate never sees -1. The
                // label switches to the Play Store text only when the rating is 5.
                Button(
                    onClick = {
                        onRate(rate.value)
                    },
                    modifier = Modifier
                        .padding(16.dp)
                        .height(48.dp)
                        .fillMaxWidth(),
                    enabled = rate.value != -1,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = fab_background
                    )
                ) {
                    Text(
                        text = stringResource(if (rate.value == 5) R.string.rate_on_google_play else R.string.feedback),
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
            // The face image is drawn last so it sits over both the circle and the card. Its 16dp
            // padding inside the 100dp size leaves a 68dp icon centred in the white badge.
            Image(
                painter = painterResource(
                    when (rate.value) {
                        1 -> R.drawable.angry_face
                        2 -> R.drawable.bad_face
                        3 -> R.drawable.acceptable_face
                        4 -> R.drawable.good_face
                        5 -> R.drawable.happy_face
                        else -> R.drawable.rate_top_default_ic
                    }
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .padding(16.dp)
                    .align(Alignment.TopCenter)
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun RatingDialogPreview() {
    // The no-op lambdas mean stars can be tapped in the preview, but confirming or dismissing has
    // no effect.
    RatingDialog({}, {})
}
