/*
 * Tests the VideoPreview screen after a real repair of broken.mp4 with ref.mp4. The tests cover
 * playback of the fixed file, the watermark and Pro badges shown to non-Pro users, the save and
 * share actions, and the upgrade dialog. Pro status is granted by handing a purchase to the
 * BillingDataSource singleton's onPurchasesUpdated. processPurchases turns that purchase into a
 * true purchased value for its product. Each test checks both what the screen shows and the
 * analytics events its clicks log.
 */
package gallaro.fixvideo.videorepairtool

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import gallaro.fixvideo.videorepairtool.billing.BillingDataSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PreviewTest : AppTest() {
    /** The test's own purchase, handed to the listener that BillingDataSource gives BillingClient. */
    private fun buy() {
        // Purchase parses its fields from this JSON. processPurchases never checks the signature
        // string.
        val json = """{"orderId":"GPA.1","packageName":"$VIDFIX_PACKAGE_NAME","productId":"lifetime_pro",""" +
            """"purchaseTime":1,"purchaseState":1,"purchaseToken":"token","acknowledged":false}"""
        // getInstance returns the instance already made for this application context, if one
        // exists, so the app's own listener is reached. The arrays given here matter only when no
        // instance exists yet.
        BillingDataSource.getInstance(app, arrayOf(PRODUCT_LIFETIME_ID), null, null, null).onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(Purchase(json, "signature"))
        )
        idle()
    }

    /**
     * Counts nodes whose text is exactly Pro. A non-Pro user sees two on the preview.
     */
    private fun proBadges() = compose.onAllNodesWithText("Pro").fetchSemanticsNodes().size

    @Test
    fun previewPlaysTheFixedVideoWithWatermarkUntilLeft() {
        repaired()
        val player = player()
        assertTrue(player.playWhenReady)
        assertEquals(viewModel.fixedVideoPath, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        text(R.string.watermark).assertIsDisplayed()
        assertEquals(2, proBadges())

        // Only the pause is checked. After resume the test goes on without asserting playWhenReady
        // again.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        idle()

        text(R.string.repair_again).performClick()
        idle()
        assertEquals(1, logged("repair_again_click").size)
        text(R.string.corrupted_video_title).assertIsDisplayed()
        // The player obtained earlier must be idle after leaving the preview, not merely paused.
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }

    @Test
    fun previewWithoutAFixedVideoGoesBack() {
        repaired()
        // Clearing the path while the preview shows must toast the failure and return to the
        // screen with the corrupted-video title.
        viewModel.fixedVideoPath = null
        idle()
        assertEquals(app.getString(R.string.toast_video_repair_failed), ShadowToast.getTextOfLatestToast())
        text(R.string.corrupted_video_title).assertIsDisplayed()
    }

    @Test
    fun proSavesToMoviesAndSharesTheSavedVideoOnce() {
        start()
        // Buying first and then destroying the activity checks that Pro status outlives the
        // activity.
        buy()
        assertTrue(isVip(app))
        controller.pause().stop().destroy()
        repaired()
        assertEquals(0, proBadges())
        text(R.string.watermark).assertDoesNotExist()

        // The first share saves the video, the second shares the same saved video.
        shadowOf(app).clearNextStartedActivities()
        repeat(2) {
            text(R.string.share).performClick()
            // Polls because the chooser may start only after a save finishes.
            until { shadowOf(activity).peekNextStartedActivity() != null }
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("video/*", send.type)
            assertEquals(viewModel.saveVideoUri.value, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
            // The read grant lets the receiving app open the content URI.
            assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        assertEquals(2, logged("share_click").size)
        // Still the first URI after two shares, so the second share made no new save.
        assertEquals(Uri.parse("content://media/external/video/media/1"), viewModel.saveVideoUri.value)

        text(R.string.save).performClick()
        assertEquals(1, logged("save_click").size)
        // A dialog is up while saving and gone once the save ends.
        compose.onNode(isDialog()).assertExists()
        // Save writes a new entry even after sharing, so the URI moves away from the one sharing
        // created.
        until { viewModel.saveVideoUri.value != Uri.parse("content://media/external/video/media/1") }
        assertEquals(app.getString(R.string.video_saved_successfully), ShadowToast.getTextOfLatestToast())
        compose.onNode(isDialog()).assertDoesNotExist()
        val fixed = File(viewModel.fixedVideoPath!!).readBytes()
        // The saved copy must match the fixed file byte for byte.
        assertTrue(fixed.contentEquals(app.contentResolver.openInputStream(viewModel.saveVideoUri.value!!)!!.readBytes()))

        // Leaving the preview forgets the saved video.
        text(R.string.repair_again).performClick()
        idle()
        assertNull(viewModel.saveVideoUri.value)
    }

    @Test
    fun nonProSaveShareAndWatermarkOpenTheUpgradeWhichBuyingCloses() {
        repaired()
        // Each of the three entry points must open the same upgrade dialog.
        for (open in listOf({ text(R.string.save).performClick() }, { text(R.string.share).performClick() },
            { compose.onNodeWithContentDescription("Upgrade").performClick() })) {
            open()
            idle()
            text(R.string.vidfix_pro).assertIsDisplayed()
            listOf(R.string.iap_benefit_no_watermark, R.string.iap_benefit_save, R.string.iap_benefit_unlimited_repairs,
                R.string.iap_benefit_one_time_payment, R.string.iap_benefit_lifetime)
                .forEach { compose.onNodeWithText(app.getString(it), substring = true).assertIsDisplayed() }
            // onNode requires exactly one match, so the dialog has a single clickable node besides
            // Buy. Clicking it must close the dialog without buying.
            compose.onNode(hasClickAction() and hasAnyAncestor(isDialog()) and !hasText(app.getString(R.string.buy_vidfix_pro_only_39)))
                .performClick()
            idle()
            text(R.string.vidfix_pro).assertDoesNotExist()
        }
        assertEquals(listOf(1, 1, 1), listOf("save_click", "share_click", "remove_watermark_click").map { logged(it).size })
        // None of the three attempts saved anything.
        assertNull(viewModel.saveVideoUri.value)

        // With no Play Store here, Buy leaves the user unpaid.
        text(R.string.save).performClick()
        text(R.string.buy_vidfix_pro_only_39).performClick()
        idle()
        assertEquals(1, logged("purchase_click").size)
        assertFalse(isVip(app))
        text(R.string.vidfix_pro).assertIsDisplayed()

        // A purchase that arrives while the dialog is open closes it and removes the watermark and
        // badges at once.
        buy()
        assertTrue(isVip(app))
        text(R.string.vidfix_pro).assertDoesNotExist()
        text(R.string.watermark).assertDoesNotExist()
        assertEquals(0, proBadges())
    }

    @Test
    fun watermarkIconForAProUserSaysTheWatermarkIsGone() {
        repaired()
        buy()
        // For a Pro user the same icon shows a toast instead of the dialog, and the click is still
        // logged.
        compose.onNodeWithContentDescription("Upgrade").performClick()
        idle()
        assertEquals(app.getString(R.string.toast_removed_watermark), ShadowToast.getTextOfLatestToast())
        assertEquals(1, logged("remove_watermark_click").size)
    }
}
