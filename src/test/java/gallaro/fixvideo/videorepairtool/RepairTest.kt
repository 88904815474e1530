/*
 * Drives the repair screen through the running activity. It covers choosing a reference video with
 * the document picker and refusing references that cannot be used, with an alert dialog. It also
 * covers the repair run, with its output in the cache directory, the failure path with its toast
 * and analytics events, and the return to the list when the corrupted video is cleared. Each test
 * begins with startOnRepair, so viewModel already holds a corrupted recording. The tests then
 * check the state in viewModel, the composed texts and the logged events.
 */
package gallaro.fixvideo.videorepairtool

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class RepairTest : AppTest() {
    @Test
    fun aValidReferenceIsShownWithChangeAndRepair() {
        startOnRepair()
        text(R.string.add_reference_video).performClick()
        // The tap on add_reference_video must have started an activity for result by now, or this
        // request would not be there to answer.
        val request = pickerRequest()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertArrayEquals(arrayOf("video/*"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Exactly one event is expected per tap, so a second log call in the tap path would fail
        // here.
        assertEquals(1, logged("open_document_tree_for_correct").size)
        // The file only has to exist before pick answers the request; creating it after the picker
        // opened is enough.
        video("Movies/ref.mp4", goodMp4, decodable = true)
        pick(request, "Movies/ref.mp4")
        assertEquals("ref.mp4", viewModel.referenceVideo!!.name)
        // This is a substring match, because the explanation text around the phrase is longer than
        // it.
        compose.onNodeWithText("lends its structure", substring = true).assertIsDisplayed()
        compose.onNodeWithText("ref.mp4").assertIsDisplayed()
        text(R.string.change_suggestion).assertIsDisplayed()
        text(R.string.repair_video_label).assertIsDisplayed()
        // Once a reference is held, the add button must be gone from the tree, not merely hidden.
        text(R.string.add_reference_video).assertDoesNotExist()
        // The Change label is shown in upper case, so the lookup upper-cases the string resource
        // to match it.
        compose.onNodeWithText(app.getString(R.string.change).uppercase()).performClick()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickerRequest().action)
    }

    @Test
    fun aReferenceWithoutMoovIsRefusedWithAnotherPickOffered() {
        startOnRepair()
        // The reference is the recording's bytes with the moov box left out, so its structure
        // cannot be borrowed.
        video("Movies/cut.mp4", without("moov"))
        click(R.string.add_reference_video)
        pick(pickerRequest(), "Movies/cut.mp4")
        // A refused pick must leave no reference set.
        assertNull(viewModel.referenceVideo)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // AlertDialog puts its title in appcompat's alertTitle view and its message in
        // android.R.id.message, which is why these two ids are looked up.
        assertEquals(app.getString(R.string.invalid_reference_video), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(app.getString(R.string.dialog_msg_invalid_ref_video), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // The positive button both closes the dialog and starts a fresh picker request.
        val again = pickerRequest()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, again.action)

        // A document that cannot be read as a video is refused the same way; cancel closes the dialog.
        shadowOf(activity).receiveResult(again, Activity.RESULT_OK, Intent().setData(android.net.Uri.parse("content://nowhere/1")))
        idle()
        val refused = ShadowDialog.getLatestDialog() as AlertDialog
        // The identity check proves that a second dialog was built, not that the first one was
        // shown again.
        assertTrue(refused !== dialog && refused.isShowing)
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(refused.isShowing)
        // Negative only dismisses, so no new picker may have been started.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // Cancelling the picker does nothing.
        click(R.string.add_reference_video)
        shadowOf(activity).receiveResult(pickerRequest(), Activity.RESULT_CANCELED, null)
        idle()
        // The latest dialog is still the one already dismissed, so a cancelled pick opens no
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() === refused)
        assertNull(viewModel.referenceVideo)
    }

    @Test
    fun repairJoinsTheRecordingWithTheReferenceAndOpensThePreview() {
        startOnRepair()
        addReference()
        click(R.string.repair_video_label)
        assertEquals(1, logged("repair_click").size)
        // fixedVideoPath is set only when the repair has finished, so the test waits for it
        // instead of asserting at once.
        until { viewModel.fixedVideoPath != null }
        val fixed = File(viewModel.fixedVideoPath!!)
        // ftyp + mdat + moov of the same size as the original recording's, without its free box.
        assertEquals(goodMp4.size - 8, fixed.readBytes().size)
        // The cache must hold only the output file, so no intermediate file may be left behind.
        assertEquals(listOf(fixed), app.cacheDir.listFiles()!!.filter { it.isFile })
        // onAllNodes with fetchSemanticsNodes returns an empty list while the Preview label is
        // absent, so waiting on it does not throw.
        until { compose.onAllNodesWithText(app.getString(R.string.preview)).fetchSemanticsNodes().isNotEmpty() }
        // single() also fails if fix_result was logged more than once for one repair.
        assertEquals(true, logged("fix_result").single()!!.getBoolean("is_succeeded"))
    }

    @Test
    fun aRecordingWithoutMdatFailsWithAToast() {
        // The recording lacks its mdat box, so it has no media data to join with the reference.
        startOnRepair(corrupt = without("mdat"))
        addReference()
        click(R.string.repair_video_label)
        until { logged("fix_result").isNotEmpty() }
        // After fix_result is seen, idle lets the toast and the UI update run before they are
        // checked.
        idle()
        assertNull(viewModel.fixedVideoPath)
        assertEquals(false, logged("fix_result").single()!!.getBoolean("is_succeeded"))
        assertEquals(app.getString(R.string.toast_video_repair_failed), ShadowToast.getTextOfLatestToast())
        val failed = logged("repair_failed").single()!!
        // The failure event carries both source paths, so each is compared with the one held by
        // viewModel.
        assertEquals(viewModel.corruptedVideo!!.path, failed.getString("corrupt_path"))
        assertEquals(viewModel.referenceVideo!!.path, failed.getString("reference_path"))
        // The repair button stays on screen so the user can try again.
        text(R.string.repair_video_label).assertIsDisplayed()
        // A failed repair must leave no file in the cache.
        assertEquals(emptyList<File>(), app.cacheDir.listFiles()!!.filter { it.isFile })
    }

    @Test
    fun noCorruptedVideoGoesBackWithAToast() {
        startOnRepair()
        // Clearing the corrupted video from outside the screen is enough to send the user back,
        // with no tap involved.
        viewModel.corruptedVideo = null
        idle()
        assertEquals(app.getString(R.string.invalid_video), ShadowToast.getTextOfLatestToast())
        // app_name is the title of the video list, so seeing it confirms the screen was left.
        text(R.string.app_name).assertIsDisplayed()
    }
}
