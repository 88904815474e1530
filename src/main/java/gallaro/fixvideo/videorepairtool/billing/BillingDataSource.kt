/*
 * Wraps a BillingClient that connects on construction and reconnects RECONNECT_DELAY ms after each
 * disconnect. Once setup succeeds, it fetches details for both product types into productDetails,
 * which launchBillingFlow needs, and queries existing purchases. Both those purchases and live
 * updates from onPurchasesUpdated go through processPurchases. That method posts true to each
 * product's LiveData and consumes or acknowledges the purchase. Per-product LiveData objects are
 * made lazily, so observers may subscribe before Play has answered. getInstance keeps one instance
 * per application context.
 */
package gallaro.fixvideo.videorepairtool.billing

import android.app.Activity
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Google Play Billing for the app's products: looks up their details, reads existing purchases,
 * acknowledges (or consumes, for auto-consumed products) new ones and reports what is purchased.
 * A product counts as purchased only once Play reports a PURCHASED purchase of it.
 */
class BillingDataSource private constructor(
    private val context: Context,
    knownInappProducts: Array<String>?,
    knownSubscriptionProducts: Array<String>?,
    autoConsumeProducts: Array<String>?,
    defaultScope: CoroutineScope?
) : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * A null array becomes an empty collection, so a caller may pass null for any of the three
     * lists.
     */
    private val inappProducts = knownInappProducts?.toList() ?: emptyList()
    private val subscriptionProducts = knownSubscriptionProducts?.toList() ?: emptyList()
    private val autoConsume = autoConsumeProducts?.toSet() ?: emptySet()
    /**
     * Without a given scope, MainScope runs the reconnect coroutine on the main dispatcher.
     */
    private val scope = defaultScope ?: MainScope()
    /**
     * Keyed by product id. Entries are created only through purchasedData's getOrPut and are never
     * removed.
     */
    private val purchased = HashMap<String, MutableLiveData<Boolean>>()
    /**
     * LiveData keeps only the latest value, so a late observer sees only the most recent batch of
     * new products.
     */
    private val newPurchases = MutableLiveData<List<String>>()
    /**
     * Filled asynchronously after setup. launchBillingFlow refuses any product that is not yet in
     * this map.
     */
    private val productDetails = HashMap<String, ProductDetails>()

    /**
     * Pending one-time purchases are allowed, but their state is not PURCHASED, so
     * processPurchases and refreshPurchases skip them until it is.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    init {
        // Connecting from init starts setup, and with it the first queries, as soon as the
        // instance exists. The outcome arrives in onBillingSetupFinished.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Timber.d("Billing setup: %d %s", billingResult.responseCode, billingResult.debugMessage)
        // After a failed setup nothing is queried, so isPurchased emits nothing until a later
        // setup succeeds.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        queryProductDetails(BillingClient.ProductType.INAPP, inappProducts)
        queryProductDetails(BillingClient.ProductType.SUBS, subscriptionProducts)
        refreshPurchases(BillingClient.ProductType.INAPP)
        refreshPurchases(BillingClient.ProductType.SUBS)
    }

    override fun onBillingServiceDisconnected() {
        // The reconnect waits RECONNECT_DELAY inside scope rather than reconnecting immediately,
        // so a service that keeps dropping is not retried in a tight loop.
        scope.launch {
            delay(RECONNECT_DELAY)
            billingClient.startConnection(this@BillingDataSource)
        }
    }

    private fun queryProductDetails(type: String, products: List<String>) {
        // The query is skipped for a type with no known products, for example subscriptions when
        // null was given.
        if (products.isEmpty()) return
        val params = QueryProductDetailsParams.newBuilder().setProductList(products.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
        }).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, detailsList ->
            Timber.d("Product details: %d %s", billingResult.responseCode, billingResult.debugMessage)
            // Details are stored by product id whatever the response code, which is only logged.
            detailsList.forEach { productDetails[it.productId] = it }
        }
    }

    private fun refreshPurchases(type: String) {
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return@queryPurchasesAsync
            val owned = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .flatMap { it.products }
            // Only products of the queried type are reset, so the INAPP and SUBS queries never
            // clear each other's products. With known [a, b] and only a owned, b gets false.
            val known = if (type == BillingClient.ProductType.INAPP) inappProducts else subscriptionProducts
            // processPurchases reports the owned ones.
            known.filter { it !in owned }.forEach { purchasedData(it).postValue(false) }
            // With isNew = false, restored purchases set purchased and are acknowledged but are
            // not announced in newPurchases.
            processPurchases(purchases, isNew = false)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A failed or canceled purchase is only logged, and purchased values stay as they were.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases, isNew = true)
        } else {
            Timber.d("Purchase update: %d %s", billingResult.responseCode, billingResult.debugMessage)
        }
    }

    private fun processPurchases(purchases: List<Purchase>, isNew: Boolean) {
        val bought = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        for (purchase in bought) {
            // postValue lets this run from any thread, and LiveData delivers the value on the main
            // thread.
            purchase.products.forEach { purchasedData(it).postValue(true) }
            // A purchase with any auto-consumed product is consumed so it can be bought again.
            // Otherwise it is acknowledged, but only while isAcknowledged is false. It is reported
            // as purchased either way.
            if (purchase.products.any { it in autoConsume }) {
                val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.consumeAsync(params) { result, _ -> Timber.d("Consumed: %d", result.responseCode) }
            } else if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) { result -> Timber.d("Acknowledged: %d", result.responseCode) }
            }
        }
        // Only new batches with at least one PURCHASED entry are announced, as one flat list of
        // their products.
        if (isNew && bought.isNotEmpty()) newPurchases.postValue(bought.flatMap { it.products })
    }

    /**
     * getOrPut creates the LiveData on first use, so isPurchased can be observed before any
     * answer. The LiveData holds no value until one is posted.
     */
    private fun purchasedData(product: String) = purchased.getOrPut(product) { MutableLiveData() }

    /** Emits whether the product is purchased, once Play has told. */
    fun isPurchased(product: String): LiveData<Boolean> = purchasedData(product)

    /** Emits the products of each purchase made while the app runs. */
    fun observeNewPurchases(): LiveData<List<String>> = newPurchases

    /** Opens Play's purchase screen; does nothing until the product's details are known. */
    fun launchBillingFlow(activity: Activity?, product: String) {
        val details = productDetails[product]
        if (activity == null || details == null) {
            Timber.e("Cannot buy %s: no activity or no product details", product)
            return
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // Subscriptions need an offer token, and the first offer is taken. One-time products have
        // no subscription offers, so no token is set for them.
        details.subscriptionOfferDetails?.firstOrNull()?.let { productParams.setOfferToken(it.offerToken) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams.build())).build()
        val result = billingClient.launchBillingFlow(activity, params)
        Timber.d("Billing flow: %d %s", result.responseCode, result.debugMessage)
    }

    /**
     * getInstance returns the kept instance while its context equals the caller's application
     * context, and otherwise builds and keeps a new one. Product arrays and scope passed to later
     * calls are ignored while the instance is reused.
     */
    companion object {
        private const val RECONNECT_DELAY = 1000L

        /**
         * Volatile makes a write done under the lock visible to every thread that reads instance.
         */
        @Volatile
        private var instance: BillingDataSource? = null

        /** One instance for the application that the context belongs to. */
        @Synchronized
        fun getInstance(
            context: Context,
            knownInappProducts: Array<String>?,
            knownSubscriptionProducts: Array<String>?,
            autoConsumeProducts: Array<String>?,
            defaultScope: CoroutineScope?
        ): BillingDataSource = instance?.takeIf { it.context == context.applicationContext }
            ?: BillingDataSource(context.applicationContext, knownInappProducts, knownSubscriptionProducts,
                autoConsumeProducts, defaultScope).also { instance = it }
    }
}
