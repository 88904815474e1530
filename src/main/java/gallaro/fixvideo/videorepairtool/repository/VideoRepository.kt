/*
 * Scans the whole external storage tree for .mp4 files and splits them into two lists of Video
 * records, using isVideoCorrupted on each path. getVideosInFolder recurses through directories and
 * hands a flat file list to getVideos, which sorts it, filters it and builds the records. All the
 * work runs synchronously on the calling thread.
 */
package gallaro.fixvideo.videorepairtool.repository

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import gallaro.fixvideo.videorepairtool.isVideoCorrupted
import gallaro.fixvideo.videorepairtool.model.Video
import timber.log.Timber

fun getVideos(context: Context): Pair<List<Video>, List<Video>> {
    val corruptedVideos = mutableListOf<Video>()
    val nonCorruptedVideos = mutableListOf<Video>()
    val storageDir = Environment.getExternalStorageDirectory()
    // Sorting by modification time makes both result lists come out newest first, because the loop
    // keeps this order.
    val videos = getVideosInFolder(storageDir).sortedByDescending { it.lastModified() }
    Timber.d("Checking corrupted video!")
    for (file in videos) {
        val uri = Uri.fromFile(file)
        val name = file.name
        val folder = file.parentFile?.name
        val path = file.absolutePath
        val modifiedDate = file.lastModified()

        val size = file.length()
        // Zero-length files are left out of both lists entirely.
        if (size != 0L) {
            if (!file.canRead()) continue

            // The Pair's first list holds files flagged by isVideoCorrupted, and the second holds
            // the rest.
            if (isVideoCorrupted(path)) {
                corruptedVideos.add(Video(uri, name, folder, path, modifiedDate, size))
            } else {
                nonCorruptedVideos.add(
                    Video(
                        uri,
                        name,
                        folder,
                        path,
                        modifiedDate,
                        size
                    )
                )
            }
        }
    }
    Timber.d("End Checking corrupted video!")
    return Pair(corruptedVideos, nonCorruptedVideos)
}

private fun getVideosInFolder(dir: File): List<File> {
    val videos = mutableListOf<File>()
    // listFiles returns null for directories it cannot list, so those are skipped without error.
    dir.listFiles()?.forEach { file ->
        if (file.isDirectory) {
            videos.addAll(getVideosInFolder(file))
        } else {
            // The extension match is case-sensitive, so a file named CLIP.MP4 is not collected.
            when (file.extension) {
                "mp4" -> videos.add(file)
            }
        }
    }
    return videos
}
