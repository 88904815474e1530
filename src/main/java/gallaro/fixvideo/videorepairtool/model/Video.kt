/*
 * Immutable record describing one video file found on device storage.
 */
package gallaro.fixvideo.videorepairtool.model

import android.net.Uri

data class Video(
    val uri: Uri,
    val name: String,
    val folder: String?,
    val path: String,
    val modifiedDate: Long,
    val size: Long
)
