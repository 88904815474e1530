/*
 * Tests the rating flow that follows playing a fixed video to its end. Each end adds one to the
 * fixed count in UserPreferences, at most once per view model. The question whether the video was
 * fixed is asked only on some counts, 1 and 3 here but not 2, and never once the user has rated.
 * Answering yes opens a star rating: one to four stars enable a mail feedback chooser, five stars
 * open the store link and mark the user rated, and dismissing logs no rating.
 */
package gallaro.fixvideo.videorepairtool

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import gallaro.fixvideo.videorepairtool.data.UserPreferences
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RatingTest : AppTest() {
    /**
     * A new UserPreferences is made on each access. All of them read the same stored file, so
     * values written by the app are seen here.
     */
    private val preferences get() = UserPreferences(app)

    /** Plays the fixed video to its end, as the host's ExoPlayer does. */
    private fun playToEnd() {
        val player = player()
        // A player that has already ended is rewound and restarted, so a second end can be
        // reached.
        if (player.playbackState == Player.STATE_ENDED) {
            player.seekTo(0)
            player.play()
        }
        // Advances the main looper clock by 10 ms per step so playback progresses. 3000 steps
        // allow about 30 s of playback time.
        repeat(3000) {
            // return idle() gives back idle's Unit result, ending the wait after one more settle.
            if (player.playbackState == Player.STATE_ENDED) return idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        throw AssertionError("playback did not end")
    }

    /** The fix-feedback question, if the last dialog asks it. */
    private fun question(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf {
        // The dialog is matched by its message so other AlertDialogs are ignored. isShowing is
        // checked because the latest dialog may already be dismissed.
        it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text == app.getString(R.string.is_video_fixed)
    }

    /**
     * One fix_result event is logged before any answer, so drop(1) leaves only the answers'
     * is_succeeded values.
     */
    private fun fixFeedback() = logged("fix_result").drop(1).map { it!!.getBoolean("is_succeeded") }

    /**
     * Every clickable node in the dialog. The tests use index 2 as three stars and index 4 as
     * five, matching the logged ratings 3 and 5.
     */
    private fun stars() = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))

    private fun openRating() {
        repaired()
        playToEnd()
        // The positive button, yes, is what opens the star rating.
        question()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun theFirstEndAsksIfFixedAndNoJustLogs() {
        repaired()
        playToEnd()
        // The first end stores a count of 1, which asks.
        assertEquals(1, runBlocking { preferences.getFixedNumber() })
        val dialog = question()!!
        assertEquals(app.getString(R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf(false), fixFeedback())
        text(R.string.working_hard).assertDoesNotExist()

        // Ending again for the same view model counts nothing and asks nothing.
        playToEnd()
        assertEquals(1, runBlocking { preferences.getFixedNumber() })
        assertTrue(question() == null)
    }

    @Test
    fun onlyTriangularCountsAskAndTheCountSurvivesARestart() {
        // A stored count of 1 makes this end the second, which does not ask.
        runBlocking { preferences.incrementFixedNumber() }
        repaired()
        playToEnd()
        assertEquals(2, runBlocking { preferences.getFixedNumber() })
        assertTrue(question() == null)

        // A new activity brings a new view model, so its end counts again: the stored 2 survives
        // and becomes 3, which asks.
        controller.pause().stop().destroy()
        repaired()
        playToEnd()
        assertEquals(3, runBlocking { preferences.getFixedNumber() })
        assertTrue(question() != null)
    }

    @Test
    fun oneToFourStarsSendFeedbackByMail() {
        openRating()
        assertEquals(listOf(true), fixFeedback())
        text(R.string.working_hard).assertIsDisplayed()
        // Feedback stays disabled until a star is chosen.
        text(R.string.feedback).assertIsNotEnabled()
        stars()[2].performClick()
        text(R.string.average).assertIsDisplayed()
        text(R.string.need_feedback).assertIsDisplayed()
        shadowOf(app).clearNextStartedActivities()
        text(R.string.feedback).assertIsEnabled().performClick()
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(app.getString(R.string.choose_email_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The subject and body are URI-encoded into the mailto data.
        assertTrue(mail.data.toString().contains("subject=" + Uri.encode(app.getString(R.string.bug_report_or_suggestion))))
        assertTrue(mail.data.toString().contains("body=" + Uri.encode(getDeviceInfo())))
        // single requires exactly one rate_in_app event, carrying the chosen rating.
        assertEquals(3, logged("rate_in_app").single()!!.getInt("rating"))
        // Sending feedback closes the rating dialog.
        text(R.string.need_feedback).assertDoesNotExist()
    }

    @Test
    fun fiveStarsOpenTheStoreAndEndThePrompts() {
        openRating()
        // No store app here: the market link fails and the web link opens.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(VIDFIX_LINK))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        stars()[4].performClick()
        text(R.string.we_love_you_too).assertIsDisplayed()
        shadowOf(app).clearNextStartedActivities()
        text(R.string.rate_on_google_play).performClick()
        idle()
        assertEquals(Uri.parse(VIDFIX_LINK), shadowOf(app).nextStartedActivity.data)
        assertEquals(5, logged("rate_in_app").single()!!.getInt("rating"))
        // Polled because the rated flag may be stored after the click returns.
        until { runBlocking { preferences.getUserRated() } }
        text(R.string.rate_on_google_play).assertDoesNotExist()

        // A rated user is asked nothing more, even on a triangular count.
        runBlocking { preferences.incrementFixedNumber() }
        // Turned back off so later starts need no resolvers.
        shadowOf(app).checkActivities(false)
        controller.pause().stop().destroy()
        repaired()
        playToEnd()
        // Count 3 would ask, but the rated flag suppresses the question.
        assertEquals(3, runBlocking { preferences.getFixedNumber() })
        assertTrue(question() == null)
    }

    @Test
    fun dismissingTheRatingReportsNoRating() {
        openRating()
        // Back dismisses the dialog without any star being chosen.
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        text(R.string.working_hard).assertDoesNotExist()
        assertTrue(logged("rate_in_app").isEmpty())
    }
}
