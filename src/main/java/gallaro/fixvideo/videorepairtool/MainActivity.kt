/*
 * Entry activity that loads the native repair and codec libraries, then starts purchase tracking
 * and shows the Compose UI. Billing is wired before setContent, so purchase updates reach setVip
 * while the UI is on screen.
 */
package gallaro.fixvideo.videorepairtool

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import gallaro.fixvideo.videorepairtool.billing.BillingDataSource
import timber.log.Timber

class MainActivity : ComponentActivity() {
    companion object{
        /**
         * The companion init runs once, when the class is first initialized, so the native
         * libraries are loaded before any activity code can call into them.
         */
        init {
            System.loadLibrary("untrunc");
            System.loadLibrary("avcodec-57");
            System.loadLibrary("avfilter-6");
            System.loadLibrary("avformat-57");
            System.loadLibrary("avutil-55");
            System.loadLibrary("swresample-2");
            System.loadLibrary("swscale-4");
        }
    }
    private lateinit var billingDataSource: BillingDataSource
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // Subscribing before setContent means a cached purchase result can update VIP state as the
        // UI is first composed.
        checkBilling();
        setContent {
            RepaVideoApp()
        }
    }

    private fun checkBilling() {
        billingDataSource=BillingDataSource.getInstance(application, arrayOf(PRODUCT_LIFETIME_ID), null, null, null)
        // The observer is bound to this activity's lifecycle, and each emitted purchase flag is
        // passed to setVip.
        billingDataSource.isPurchased("lifetime_pro").observe(this){
            Timber.d("Purchased: $it")
            setVip(this,it)
        }
    }
}
