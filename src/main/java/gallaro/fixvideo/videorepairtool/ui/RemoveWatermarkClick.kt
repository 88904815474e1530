package gallaro.fixvideo.videorepairtool.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.google.firebase.analytics.FirebaseAnalytics

import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.isVip

private class RemoveWatermarkClick(
    private val context: Context,
    private val showUpgradeDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {

        // Logged before the VIP check, so every tap is counted for all users.
        FirebaseAnalytics.getInstance(context).logEvent("remove_watermark_click", null)
        // Non-VIP users get the upgrade dialog; VIP users only see a confirmation toast.
        if (!context.isVip) {
            showUpgradeDialog.value = true
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.toast_removed_watermark),
                Toast.LENGTH_LONG
            ).show()
        }
    }

}
