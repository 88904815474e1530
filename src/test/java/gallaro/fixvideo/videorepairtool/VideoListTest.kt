/*
 * Covers the video list screen. It checks the scan of shared storage for MP4 files that cannot be
 * decoded, how they are ordered and shown, and the empty state. It also checks the permission flow
 * of request, denial, rationale dialog and app settings, and opening the repair screen from the
 * list or from a picked document. Files are created with video() before or after start() to show
 * when a scan takes place. Each step is followed by idle() or scanned() before anything is
 * asserted.
 */
package gallaro.fixvideo.videorepairtool

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.format.Formatter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class VideoListTest : AppTest() {
    /**
     * Reads the allow flag of each grant_permission event, in the order the events were logged.
     */
    private fun allowLogged() = logged("grant_permission").map { it!!.getBoolean("allow") }

    @Test
    fun scanListsCorruptedMp4sUnderStorageNewestFirst() {
        // The two dates are years apart, so the list must put new.mp4 (1.7e12 ms) ahead of old.mp4
        // (1.6e12 ms).
        video("DCIM/Camera/old.mp4").setLastModified(1_600_000_000_000)
        val new = video("Movies/Trip/new.mp4", ByteArray(2048)).apply { setLastModified(1_700_000_000_000) }
        // A decodable file goes to correctVideos, not to the corrupted list.
        video("DCIM/good.mp4", decodable = true)
        // An empty file appears in neither list.
        video("DCIM/empty.mp4", ByteArray(0))
        // Upper.MP4 ends up in neither list, so the .mp4 match is case-sensitive.
        video("DCIM/upper.MP4")
        video("DCIM/notes.txt")
        start()
        scanned()
        assertEquals(listOf("new.mp4", "old.mp4"), viewModel.corruptedVideos.value!!.map { it.name })
        assertEquals(listOf("good.mp4"), viewModel.correctVideos.value!!.map { it.name })
        // Each row shows the file name, its parent folder, the formatted date and the formatted
        // size (2048 bytes here).
        listOf("new.mp4", "Trip", formatDate(new.lastModified()), Formatter.formatFileSize(app, 2048))
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        text(R.string.app_name).assertIsDisplayed()
        // The number logged is the count of corrupted videos found, two here.
        assertEquals(2, logged("number_of_corrupted_videos").single()!!.getInt("number"))
    }

    @Test
    fun noCorruptedVideoSaysSo() {
        // With only a decodable file, the corrupted list is empty, and the screen offers a manual
        // pick instead.
        video("DCIM/good.mp4", decodable = true)
        start()
        scanned()
        text(R.string.no_corrupted_videos).assertIsDisplayed()
        text(R.string.select_video_manually).assertIsDisplayed()
    }

    @Test
    fun allowWhenGrantedScans() {
        // Because the permission is granted before the tap, Allow goes straight to the scan and
        // still logs allow as true.
        start(granted = false)
        video("DCIM/broken.mp4")
        shadowOf(app).grantPermissions(getVideoPermission())
        compose.onNodeWithText("Allow").performClick()
        scanned()
        compose.onNodeWithText("broken.mp4").assertIsDisplayed()
        assertEquals(listOf(true), allowLogged())
    }

    @Test
    fun deniedThenSettingsAndBackScansOnceGranted() {
        start(granted = false)
        compose.onNodeWithText("Allow").performClick()
        // The denial is delivered by hand to the request that Allow just made.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(getVideoPermission()), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        text(R.string.allow_permission_description).assertIsDisplayed()
        assertEquals(listOf(false), allowLogged())

        // Refused for good, the host shows no rationale and would refuse a new request silently.
        compose.onNodeWithText("Allow").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Dismissing the dialog leaves the prompt in place for the next try.
        idle()

        // After a denial the host tells the app to explain why it asks.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(getVideoPermission(), true)
        compose.onNodeWithText("Allow").performClick()
        // The rationale dialog needs its own title, message and Cancel label.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.permission_required), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(app.getString(R.string.permission_denied_msg), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(app.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button opens this app's details page in system settings.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:$VIDFIX_PACKAGE_NAME"), settings.data)

        // The file and the grant are put in place before the settings activity returns. Even a
        // cancelled result must then lead to a fresh check and a scan.
        video("DCIM/broken.mp4")
        shadowOf(app).grantPermissions(getVideoPermission())
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        scanned()
        compose.onNodeWithText("broken.mp4").assertIsDisplayed()
    }

    @Test
    fun choosingAListedVideoOpensRepairAndBackReturnsWithoutRescan() {
        video("DCIM/clip.mp4")
        start()
        scanned()
        // This file is created after the scan, so it can only appear if the list is scanned again.
        video("DCIM/later.mp4")
        compose.onNodeWithText("clip.mp4").performClick()
        idle()
        assertEquals("clip.mp4", viewModel.corruptedVideo!!.name)
        text(R.string.corrupted_video_title).assertIsDisplayed()
        compose.onNodeWithText("clip.mp4").assertIsDisplayed()
        // The list title disappears because the repair screen replaces the list.
        text(R.string.app_name).assertDoesNotExist()

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        text(R.string.app_name).assertIsDisplayed()
        compose.onNodeWithText("clip.mp4").assertIsDisplayed()
        // later.mp4 is still missing, which shows that coming back did not rescan.
        compose.onNodeWithText("later.mp4").assertDoesNotExist()
    }

    @Test
    fun pickingADocumentOpensRepairWithIt() {
        val clip = video("Movies/clip.mp4", decodable = true)
        start()
        scanned()
        text(R.string.select_video_manually).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        assertArrayEquals(arrayOf("video/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // The picked URI is a storage document, so corruptedVideo must resolve to the real file
        // path.
        val uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Movies/clip.mp4")
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals(clip.path, viewModel.corruptedVideo!!.path)
        text(R.string.corrupted_video_title).assertIsDisplayed()
        compose.onNodeWithText("clip.mp4").assertIsDisplayed()
        // Picking is logged twice, once when the picker opens and once when the document arrives.
        assertEquals(1, logged("open_document_tree_for_corrupted").size)
        assertEquals(1, logged("got_corrupted_video_from_document").size)
    }
}
