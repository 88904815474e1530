/*
 * Draws one video as a tappable card row: a gray-tinted placeholder image, then the video's name,
 * optional folder, modified date and file size, with a build icon pinned to the bottom-right
 * corner. The whole card is the click target and hands the same Video back through onSelected, so
 * the caller decides what selection does.
 */
package gallaro.fixvideo.videorepairtool.ui

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.formatDate
import gallaro.fixvideo.videorepairtool.model.Video
import gallaro.fixvideo.videorepairtool.ui.theme.fab_background

/**
 * Stateless row that only reads from video and forwards taps; it holds no state of its own.
 */
@Composable
fun VideoItem(
    video: Video,
    onSelected: (video: Video) -> Unit,
) {
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp)
            .clickable {
                // The clickable modifier sits on the card itself, so a tap on the image, the text
                // or the icon reports this same video.
                onSelected(video)
            },
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 2.dp
        )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The context is read here in composition because Formatter.formatFileSize below needs
            // one to pick locale-aware size units.
            val context = LocalContext.current
            // Every row uses the same drawable rather than a real video frame, and the null
            // contentDescription marks it as decorative for accessibility.
            Image(
                painterResource(R.drawable.video),
                contentDescription = null,
                Modifier.padding(horizontal = 8.dp).size(92.dp),
                colorFilter = ColorFilter.tint(Color.LightGray)
            )
            // This box fills the rest of the row's width, so the icon aligned BottomEnd sits at
            // the card's right edge however short the text is.
            Box(modifier = Modifier.fillMaxWidth()) {
                Column {
                    // The name is kept to one line and ellipsized, so long names do not change the
                    // row height.
                    Text(
                        video.name,
                        modifier = Modifier.padding(end = 4.dp, bottom = 4.dp),
                        style = MaterialTheme.typography.titleSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // When folder is null this line is skipped and the date and size lines move
                    // up.
                    video.folder?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(bottom = 4.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        formatDate(video.modifiedDate),
                        modifier = Modifier.padding(bottom = 4.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        Formatter.formatFileSize(context, video.size),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The size is applied before the padding, so the 28dp box keeps 8dp empty on its
                // right and draws the icon in the remaining 20dp width.
                Icon(
                    imageVector = Icons.Filled.Build,
                    contentDescription = null,
                    modifier = Modifier
                        .size(28.dp)
                        .align(Alignment.BottomEnd)
                        .padding(end = 8.dp),
                    tint = fab_background
                )
            }
        }
    }
}
