/*
 * Unit checks for the app's helpers. They cover name splitting, the triangular-number test and
 * getVideoInfo, which turns document URIs from external storage, MediaStore and Downloads into a
 * name, folder, path, date and size. Storage documents are checked against real files made by
 * video(). MediaStore and download ids are answered by MediaRows, which is registered under the
 * matching authority. Its one row is returned only for id 42, so any other id must give null.
 */
package gallaro.fixvideo.videorepairtool

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class UtilsTest : AppTest() {
    @Test
    fun splitFileNameAndExtensionSplitsAtTheLastInnerDot() {
        // The split is at the last dot: "a.b.mp4" gives "a.b" and "mp4".
        assertEquals("a.b" to "mp4", splitFileNameAndExtension("a.b.mp4"))
        assertEquals("clip" to "", splitFileNameAndExtension("clip"))
        // A dot at the first or last position does not split, so ".hidden" and "clip." keep the
        // whole string as the name, with an empty extension.
        assertEquals(".hidden" to "", splitFileNameAndExtension(".hidden"))
        assertEquals("clip." to "", splitFileNameAndExtension("clip."))
    }

    @Test
    fun isTriangularNumberTellsWhenToAskForFeedback() {
        // Triangular numbers are n(n+1)/2, for example 10 = 4·5/2. From -3 to 15 only 0, 1, 3, 6,
        // 10 and 15 qualify; negatives never do.
        assertEquals(listOf(0, 1, 3, 6, 10, 15), (-3..15).filter { isTriangularNumber(it) })
    }

    @Test
    fun getVideoInfoMapsAStorageDocumentToItsPath() {
        val file = video("Movies/clip.mp4")
        // An external-storage document id is the volume, then a colon, then the path inside it;
        // "primary" is the main shared storage.
        val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Movies/clip.mp4")
        val info = getVideoInfo(app, uri)!!
        // The 3L expects the default content written by video() to be three bytes long.
        assertEquals(listOf(uri, "clip.mp4", "Movies", file.path, file.lastModified(), 3L),
            listOf(info.uri, info.name, info.folder, info.path, info.modifiedDate, info.size))
    }

    /** A device's provider holding one video: MediaStore's row 42, or the Downloads document 42. */
    class MediaRows : ContentProvider() {
        override fun onCreate() = true
        /**
         * The cursor takes the caller's projection, and each requested column is filled from the
         * map; a column not in the map gets null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply {
                // Both date columns hold the same instant, in seconds for MediaStore and in
                // milliseconds for the document column, so the expected millisecond value holds
                // whichever column the code reads.
                val row = mapOf(MediaStore.Video.Media._ID to 42L, MediaStore.Video.Media.DISPLAY_NAME to "cam.mp4",
                    MediaStore.Video.Media.DATE_MODIFIED to 1_700_000_000L, MediaStore.Video.Media.SIZE to 2048L,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED to 1_700_000_000_000L,
                    MediaStore.Video.Media.DATA to "/storage/emulated/0/DCIM/Camera/cam.mp4")
                // A row is added only when the single selection argument is "42" (a MediaStore
                // lookup by id) or the URI ends in 42 (a download document); anything else gives
                // an empty cursor.
                if (args?.single() == "42" || uri.lastPathSegment == "42") addRow(projection!!.map { row[it] })
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun getVideoInfoReadsAMediaDocumentFromMediaStore() {
        // Registering under MediaStore.AUTHORITY routes the media queries made by getVideoInfo to
        // MediaRows.
        Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)
        val media = "com.android.providers.media.documents"
        // A media document id such as "video:42" names the media type and the row id.
        val info = getVideoInfo(app, DocumentsContract.buildDocumentUri(media, "video:42"))!!
        // The folder "Camera" is the last directory of the DATA path, and the URI becomes
        // MediaStore's video URI for row 42.
        assertEquals(listOf(Uri.parse("content://media/external/video/media/42"), "cam.mp4", "Camera",
            "/storage/emulated/0/DCIM/Camera/cam.mp4", 1_700_000_000_000L, 2048L),
            listOf(info.uri, info.name, info.folder, info.path, info.modifiedDate, info.size))
        // Id 7 matches no row, so the empty cursor makes getVideoInfo return null.
        assertNull(getVideoInfo(app, DocumentsContract.buildDocumentUri(media, "video:7")))
    }

    @Test
    fun getVideoInfoMapsDownloadsAndOtherVolumes() {
        val downloads = "com.android.providers.downloads.documents"
        val raw = video("Download/raw.mp4")
        // A "raw:" download id carries the absolute file path itself.
        assertEquals(raw.path, getVideoInfo(app, DocumentsContract.buildDocumentUri(downloads, "raw:${raw.path}"))!!.path)
        val card = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1234-5678:DCIM/card.mp4")
        // Any volume other than primary maps to /storage/ followed by its volume id.
        assertEquals("/storage/1234-5678/DCIM/card.mp4", getVideoInfo(app, card)!!.path)
        // A download's plain id names no file, so its provider tells its name, date and size.
        Robolectric.setupContentProvider(MediaRows::class.java, downloads)
        val uri = DocumentsContract.buildDocumentUri(downloads, "42")
        // The document URI ends in "42", so MediaRows answers through the lastPathSegment branch.
        val info = getVideoInfo(app, uri)!!
        assertEquals(listOf(uri, "cam.mp4", 1_700_000_000_000L, 2048L), listOf(info.uri, info.name, info.modifiedDate, info.size))
    }
}
