/*
 * Describes, copies and publishes videos for a repair app, alongside helpers for permissions,
 * sharing, feedback mail, store links, a VIP flag and HTML text styling. A picked document URI
 * becomes a Video through getVideoInfo, copyToLocalFolder turns a Video into a readable file path
 * in the app cache, isVideoCorrupted judges such a path, and copyVideoToMoviesFolder writes a
 * finished file to the public Movies folder, through MediaStore on Android 10 and later or by
 * direct file copy before. isVip and setVip share one private preferences file under the key
 * "IsVip". The two external functions need their native library loaded before they are called.
 */
package gallaro.fixvideo.videorepairtool

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import gallaro.fixvideo.videorepairtool.model.Video
import timber.log.Timber
import android.content.ContentUris
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Looks up the MediaStore URI of the video whose DATA column equals the given absolute path, and
 * returns null when the query yields no cursor or no row; if several rows match, only the first is
 * used.
 */
fun getMediaStoreUriFromFilePath(context: Context, filePath: String): Uri? {
    val projection = arrayOf(MediaStore.Video.Media._ID)
    val selection = "${MediaStore.Video.Media.DATA} = ?"
    val selectionArgs = arrayOf(filePath)
    val cursor = context.contentResolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null
    )

    // The cursor is closed on both branches, and the result is the external video collection URI
    // with the row id appended, so id 42 gives a URI ending in "/42".
    return cursor?.use {
        if (it.moveToFirst()) {
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val id = it.getInt(columnIndex)
            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString())
        } else {
            null
        }
    }
}

/**
 * Builds a Video from a document URI. Media documents are resolved through MediaStore by row id,
 * storage documents and raw downloads by their path, and any other document by its own provider.
 */
fun getVideoInfo(context: Context, uri: Uri): Video? {
    // Columns read from the matched MediaStore row; RELATIVE_PATH exists only from Android 10 (Q),
    // so it is added only there.
    val projection =
        mutableListOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.SIZE,
        )

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        projection.add(MediaStore.Video.Media.RELATIVE_PATH)
    }

    // The uri must be a document URI. Media and storage document ids contain a colon, and index 1
    // is read below only for those and raw downloads. For example, "video:42" splits into
    // ["video", "42"].
    val documentId = DocumentsContract.getDocumentId(uri)!!.split(":")

    val contentUri =
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    if (isMediaDocument(uri)) {
        val selection = "${MediaStore.Video.Media._ID}=?"
        // The part after the colon is the MediaStore row id, so "video:42" selects row 42.
        val selectionArgs = arrayOf(documentId[1])
        val cursor = context.contentResolver.query(
            contentUri, projection.toTypedArray(), selection, selectionArgs, null
        ) ?: return null

        return cursor.use { c ->
            if (c.moveToFirst()) {
                val nameColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val dateColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)
                val pathColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                val sizeColumn = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                val name = c.getString(nameColumn)
                // MediaStore keeps DATE_MODIFIED in seconds; a Video's date is in milliseconds.
                val date = c.getLong(dateColumn) * 1000
                val path = c.getString(pathColumn)
                val size = c.getLong(sizeColumn)
                // The folder name is the parent directory's last segment, so
                // ".../DCIM/Camera/a.mp4" gives "Camera", and a path with no parent gives null.
                val file = File(path)
                val parentFolder = file.parentFile
                val parentFolderName = parentFolder?.name
                // The Video gets a MediaStore URI rebuilt from the row id, not the incoming
                // document URI.
                val videoUri = ContentUris.withAppendedId(contentUri, id)

                Timber.d(
                    "uri: $videoUri, " +
                            "name: $name," +
                            " folder: $parentFolderName," +
                            " path: $path, " +
                            "modified date : $date, " +
                            "size: $size"
                )
                Video(videoUri, name, parentFolderName, path, date, size)
            } else {
                null
            }
        }
    } else {
        // For example, "primary:Movies/clip.mp4" becomes "<external storage>/Movies/clip.mp4",
        // "1234-5678:DCIM/clip.mp4" on a removable volume "/storage/1234-5678/DCIM/clip.mp4", and a
        // download's "raw:/path" its path. Another document, such as a download's plain id, names
        // no file, so its provider gives its name, date and size, with no path or folder.
        // File.lastModified and File.length return 0 when the file is missing or unreadable. This
        // Video keeps the original document URI.
        val path = when {
            isExternalStorageDocument(uri) && documentId[0] == "primary" ->
                Environment.getExternalStorageDirectory().absolutePath + "/" + documentId[1]
            isExternalStorageDocument(uri) -> "/storage/" + documentId[0] + "/" + documentId[1]
            isDownloadsDocument(uri) && documentId[0] == "raw" -> documentId[1]
            else -> return context.contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED, DocumentsContract.Document.COLUMN_SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) Video(uri, c.getString(0), null, "", c.getLong(1), c.getLong(2)) else null }
        }
        val file = File(path)
        val name = file.name
        val parentFolder = file.parentFile
        val parentFolderName = parentFolder?.name
        val date = file.lastModified()
        val size = file.length()
        return Video(uri, name, parentFolderName, path, date, size)
    }
}

/**
 * Copies a video's bytes into a new uniquely named temp file in the cache dir and returns its
 * path. File.createTempFile rejects prefixes shorter than three characters, so short names get
 * "vidfix" in front: "ab.mp4" becomes prefix "vidfixab" with suffix ".mp4", giving a file such as
 * "vidfixab12345.mp4".
 */
fun copyToLocalFolder(context: Context, video: Video): String {
    val localDirectory = context.cacheDir
    localDirectory.mkdirs()

    val (fileName, fileExtension) = splitFileNameAndExtension(video.name)
    val tmpFileName = if (fileName.length < 3) {
        "vidfix$fileName"
    } else fileName

    val localFile = File.createTempFile(tmpFileName, ".$fileExtension", localDirectory)

    // When the provider returns no stream, the safe call below skips the copy and the path of the
    // empty temp file is still returned.
    val videoInputStream = context.contentResolver.openInputStream(video.uri)

    videoInputStream.use { inputStream ->
        FileOutputStream(localFile).use { localOutputStream ->
            inputStream?.copyTo(localOutputStream)
        }
    }
    Log.d("Test", "New path: ${localFile.path}")

    return localFile.path
}

/**
 * Splits at the last dot: "clip.final.mp4" gives ("clip.final", "mp4"), while "clip", ".hidden"
 * (dot at index 0) and "clip." (trailing dot) each return the whole name with an empty extension.
 */
fun splitFileNameAndExtension(fileName: String): Pair<String, String> {
    val lastDotIndex = fileName.lastIndexOf(".")

    return if (lastDotIndex == -1 || lastDotIndex == 0 || lastDotIndex == fileName.length - 1) {
        Pair(fileName, "")
    } else {
        val nameWithoutExtension = fileName.substring(0, lastDotIndex)
        val extension = fileName.substring(lastDotIndex + 1)
        Pair(nameWithoutExtension, extension)
    }
}

/**
 * Publishes a file under Movies/BASE_FOLDER_NAME and returns null at once when the source is
 * missing. On Q and later a MediaStore row is inserted, then filled, and its URI returned; before
 * Q the file is copied by path to "<name>.mp4" and the function then returns null.
 */
fun copyVideoToMoviesFolder(context: Context, videoPath: String, name: String): Uri? {
    val file = File(videoPath)
    if (!file.exists()) {
        return null
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val contentResolver: ContentResolver = context.contentResolver
        // The MIME type is fixed to video/mp4 and the display name is used as given; insert
        // returns null when no row can be created.
        val uri: Uri? = contentResolver.insert(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/$BASE_FOLDER_NAME")
            }
        )

        if (uri == null) {
            return null
        }

        try {
            // If openOutputStream yields null, the copy is skipped and the new URI is still
            // returned.
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                file.inputStream().use { inputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            return uri
        } catch (e: Exception) {
            e.printStackTrace()
            // The row that failed to fill is removed, so no empty video stays in the gallery.
            contentResolver.delete(uri, null, null)
            return null
        }
    } else {
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        val vidFixDirectory = File(directory, BASE_FOLDER_NAME)
        val destinationFile = File(vidFixDirectory, "$name.mp4")

        if (!vidFixDirectory.exists()) {
            vidFixDirectory.mkdirs()
        }

        try {
            copyFile(File(videoPath), destinationFile)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    return null
}

/**
 * Copies the whole source with one FileChannel.transferFrom at position 0; FileOutputStream
 * creates or truncates the destination, and finally closes whichever channels were opened, even
 * when opening or the transfer throws.
 */
private fun copyFile(sourceFile: File, destFile: File) {
    if (!sourceFile.exists()) return
    var source: FileChannel? = null
    var destination: FileChannel? = null

    try {
        source = FileInputStream(sourceFile).channel
        destination = FileOutputStream(destFile).channel
        destination.transferFrom(source, 0, source.size())
    } finally {
        source?.close()
        destination?.close()
    }
}

/**
 * Each of these checks compares the URI authority with a fixed provider authority; a null
 * authority gives false.
 */
fun isExternalStorageDocument(uri: Uri): Boolean =
    "com.android.externalstorage.documents" == uri.authority

fun isDownloadsDocument(uri: Uri): Boolean =
    "com.android.providers.downloads.documents" == uri.authority

fun isMediaDocument(uri: Uri): Boolean =
    "com.android.providers.media.documents" == uri.authority

fun isGooglePhotosUri(uri: Uri): Boolean =
    "com.google.android.apps.photos.content" == uri.authority

/**
 * Android 13 (TIRAMISU) reads videos under READ_MEDIA_VIDEO, while older versions use
 * READ_EXTERNAL_STORAGE.
 */
fun getVideoPermission(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_VIDEO
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
}

/**
 * Formats epoch milliseconds in the device's default time zone, with the pattern "yyyy-MM-dd
 * HH:mm"; a new formatter each call means no SimpleDateFormat is shared between threads.
 */
fun formatDate(lastModified: Long): String {
    val date = Date(lastModified)
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    return formatter.format(date)
}

/**
 * A file counts as corrupted when the retriever cannot open it (any exception) or reports no
 * duration; release in finally runs on every path.
 */
fun isVideoCorrupted(path: String): Boolean {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(path)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null
    } catch (e: Exception) {
        true
    } finally {
        retriever.release()
    }
}

/**
 * Runs block with both values as non-null types only when neither is null; otherwise, or when
 * block itself returns null, the result is null.
 */
fun <T1 : Any, T2 : Any, R : Any> safeLet(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? {
    return if (p1 != null && p2 != null) block(p1, p2) else null
}

/**
 * Unset keys read as false, and any exception is logged and also gives false.
 */
fun isVip(context: Context): Boolean {
    return try {
        SharedPreferencesVip(context).getBoolean("IsVip", false)
    } catch (e: Exception) {
        Timber.e(e)
        false
    }
}

fun setVip(context: Context, value: Boolean) {
    try {
        // apply writes to disk in the background, but a later read in the same process already
        // sees the new value.
        SharedPreferencesVip(context).edit().putBoolean("IsVip", value).apply()
    } catch (e: Exception) {
        Timber.e(e)
    }
}

fun shareVideo(context: Context, uri: Uri) {
    val shareIntent = Intent()
    shareIntent.action = Intent.ACTION_SEND
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
    shareIntent.type = "video/*"
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(shareIntent, "Share video"))
}

/**
 * The subject comes from a string resource and the body is the device info block.
 */
fun sendFeedback(activity: Activity) {
    sendMail(
        activity, activity.resources.getString(R.string.bug_report_or_suggestion), getDeviceInfo()
    )
}

fun sendMail(activity: Activity, subject: String, body: String) {
    val intent = Intent(Intent.ACTION_SENDTO)
    // Uri.encode percent-encodes the subject and body, so spaces, newlines and '&' in the body
    // survive; a mailto URI with ACTION_SENDTO limits the targets to email apps.
    val uriText = "mailto:" + Uri.encode("feedback@mail.example") +
            "?subject=" + Uri.encode(subject) +
            "&body=" + Uri.encode(body)
    intent.data = Uri.parse(uriText)

    activity.startActivity(
        Intent.createChooser(
            intent, activity.getString(R.string.choose_email_title)
        )
    )
}

/**
 * Returns manufacturer, model, supported ABIs, SDK level and app version name, one per line
 * between dashed rule lines.
 */
fun getDeviceInfo(): String {
    var deviceInfo = "---------------\n"
    deviceInfo += "Manufacturer: " + Build.MANUFACTURER + "\n"
    deviceInfo += "Model: " + Build.MODEL + "\n"
    deviceInfo += "ABI: " + Arrays.toString(Build.SUPPORTED_ABIS) + "\n"
    deviceInfo += "Android SDK: " + Build.VERSION.SDK_INT + "\n"
    deviceInfo += "App version: " + BuildConfig.VERSION_NAME + "\n"
    deviceInfo += "---------------\n"
    return deviceInfo

}

/**
 * Tries the Play Store app first; when no activity handles that intent, the failure is recorded in
 * Crashlytics and appLink is opened by any viewer. NEW_TASK allows starting from a non-Activity
 * context, and the fallback start is not guarded.
 */
fun openAppOnStore(context: Context, marketAddress: String, appLink: String) {
    val intent = Intent(
        Intent.ACTION_VIEW, Uri.parse(marketAddress)
    )
    intent.setPackage("com.android.vending")
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        FirebaseCrashlytics.getInstance().recordException(e)
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(appLink))
        webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(webIntent)
    }
}

// Adds 1, 2, 3, ... until the sum reaches or passes n.
fun isTriangularNumber(n: Int): Boolean {
    if (n < 0) {
        return false
    }
    var sum = 0
    var step = 1
    while (sum < n) {
        sum += step
        step++
    }
    // For example, 6 sums 1, 3, 6 and gives true; 7 stops at 10 and gives false; 0 skips the loop
    // and gives true.
    return sum == n
}

/**
 * Both functions are implemented in native code through JNI; calling either before its library is
 * loaded throws UnsatisfiedLinkError.
 */
external fun isValidReference(ok: String?): Boolean

external fun gallaRo(ok: String, corrupt: String, isAzRecorder: Boolean): String

/**
 * The Activity behind this context, unwrapping ContextWrappers; null when there is none.
 */
tailrec fun Context.getActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.getActivity()
    else -> null
}

/**
 * Keeps the bold, italic and underline spans of text parsed from HTML.
 */
fun Spanned.toAnnotatedString(): AnnotatedString {
    // Captured because inside the builder lambda "this" is the builder.
    val spanned = this
    return buildAnnotatedString {
        // The plain text goes in first so the span offsets of the Spanned fall on the same
        // characters.
        append(spanned.toString())
        // Every span type is fetched, but only underline and bold, italic or bold-italic style
        // spans match a branch; links, colours and NORMAL style spans are dropped.
        for (span in spanned.getSpans(0, spanned.length, Any::class.java)) {
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            when {
                span is UnderlineSpan -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
                span is StyleSpan && span.style == Typeface.BOLD -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                span is StyleSpan && span.style == Typeface.ITALIC -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                span is StyleSpan && span.style == Typeface.BOLD_ITALIC ->
                    addStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic), start, end)
            }
        }
    }
}

/**
 * The preferences that hold PREF_VIP.
 */
fun SharedPreferencesVip(context: Context): SharedPreferences =
    context.getSharedPreferences("vip", Context.MODE_PRIVATE)
