/*
 * Shows a dialog offering a one-time upgrade and reacts when a purchase arrives. The composable
 * gets a billing source for the "lifetime_pro" product and observes its new purchases as Compose
 * state. A non-empty purchase list marks the user as VIP and notifies the caller. The buy button
 * logs an analytics event and starts the billing flow. Its result comes back only through the
 * observed purchases, not through the click.
 */
package gallaro.fixvideo.videorepairtool.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.analytics.FirebaseAnalytics
import gallaro.fixvideo.videorepairtool.FB_EVENT_PURCHASE_CLICK
import gallaro.fixvideo.videorepairtool.R
import gallaro.fixvideo.videorepairtool.billing.BillingDataSource
import gallaro.fixvideo.videorepairtool.getActivity
import gallaro.fixvideo.videorepairtool.setVip
import gallaro.fixvideo.videorepairtool.ui.theme.fab_background
import timber.log.Timber

@Composable
fun UpgradeScreen(onDismissRequest: () -> Unit, onUpgraded: () -> Unit, modifier: Modifier = Modifier) {
    // The context serves three uses: its application context for billing, the analytics instance,
    // and activity lookup for the billing flow.
    val ctx = LocalContext.current
    val billingDataSource = BillingDataSource.getInstance(ctx.applicationContext, arrayOf("lifetime_pro"),
        null, null, null)
    // observeAsState turns the LiveData into Compose state, so each emission recomposes this
    // function; the value is null until the first emission.
    val newPurchases = billingDataSource.observeNewPurchases().observeAsState()
    // The "== true" comparison treats both null (nothing emitted yet) and an empty list as no
    // purchase. The block runs on every composition while the list stays non-empty.
    if (newPurchases.value?.isNotEmpty() == true) {
        // User made a purchase
        setVip(ctx, true)
        // setVip runs first, so the VIP flag is already stored when the caller reacts to the
        // upgrade.
        onUpgraded()

        Timber.d(stringResource(R.string.purchased_successfully))
    }
    // Turning off the platform default width lets the Box's fillMaxWidth, minus 20dp on each side,
    // set the dialog width.
    Dialog(
        onDismissRequest = { onDismissRequest() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The Box stacks the close button over the content column. Its clip rounds the corners of
        // everything inside, including the white background below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(12.dp))
        ) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
            ) {
                Text(
                    stringResource(R.string.vidfix_pro),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center
                )
                Column(modifier = Modifier.padding(horizontal = 12.dp)
                ) {
                    // Each benefit line puts a fixed symbol string before a localized text and has
                    // the same 8dp vertical padding.
                    Text("\ud83c\udff7\ufe0f " + stringResource(R.string.iap_benefit_no_watermark),
                        modifier = Modifier.padding(vertical = 8.dp))
                    Text("\ud83d\udcf1 " + stringResource(R.string.iap_benefit_save),
                        modifier = Modifier.padding(vertical = 8.dp))
                    Text("\ud83c\udfa5 " + stringResource(R.string.iap_benefit_unlimited_repairs),
                        modifier = Modifier.padding(vertical = 8.dp))
                    Text("\ud83d\udcb3 " + stringResource(R.string.iap_benefit_one_time_payment),
                        modifier = Modifier.padding(vertical = 8.dp))
                    Text("\ud83d\udd12 " + stringResource(R.string.iap_benefit_lifetime),
                        modifier = Modifier.padding(vertical = 8.dp))
                }
                // The product id passed to launchBillingFlow matches the one given to getInstance.
                // A completed purchase shows up through observeNewPurchases and triggers the block
                // above.
                Button(onClick = {
                    FirebaseAnalytics.getInstance(ctx).logEvent(FB_EVENT_PURCHASE_CLICK, null)
                    billingDataSource.launchBillingFlow(ctx.getActivity(), "lifetime_pro")
                },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp)
                        .height(70.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = fab_background)) {
                    Text(stringResource(R.string.buy_vidfix_pro_only_39))
                }
            }

            // The button is declared after the Column, so it draws on top at the top-end corner.
            // It calls the same dismiss callback as closing the dialog.
            IconButton(
                onClick = onDismissRequest,
                modifier = Modifier.align(Alignment.TopEnd))
            {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}

/**
 * The preview passes no-op callbacks but still runs LocalContext and BillingDataSource.getInstance
 * like the real screen.
 */
@Preview
@Composable
fun UpgradeScreenPreview() {
    UpgradeScreen({}, {})
}
