/*
 * Handles a remove-watermark tap by showing the upgrade dialog to non-VIP users and a long
 * confirmation toast otherwise.
 */
package gallaro.fixvideo.videorepairtool.ui

import android.content.Context
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics

import gallaro.fixvideo.videorepairtool.FB_EVENT_REMOVE_WATERMARK_CLICK
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.isVip

internal class RemoveWatermarkClick(
    private val context: Context,
    private val showUpgradeDialog: () -> Unit
) : () -> Unit {

    override fun invoke() {

        // The event is logged on every tap, before the VIP check, so it counts both outcomes.
        FirebaseAnalytics.getInstance(context).logEvent(FB_EVENT_REMOVE_WATERMARK_CLICK, null)
        if (!isVip(context)) {
            showUpgradeDialog()
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.toast_removed_watermark),
                Toast.LENGTH_LONG
            ).show()
        }
    }

}
