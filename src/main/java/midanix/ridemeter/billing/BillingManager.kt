/*
 * Wraps Google Play Billing for the two subscription products. A single instance, created by
 * initialize with the Application, builds a BillingClient and connects at once. When setup
 * succeeds it queries owned subscriptions and product details. Product details are posted as a map
 * keyed by product id to InAppPurchaseUtil. Purchases from queries and from purchase updates both
 * go through processPurchases, which links them to the account, acknowledges them and sets the
 * meter pro and ad free flags. launchBillingFlow starts a purchase, and its outcome comes back
 * through onPurchasesUpdated.
 */
package midanix.ridemeter.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.api.ApiService
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.subscription.SubscriptionRepository

/**
 * The constructor is private, so the only way to build one is the companion's initialize. The
 * class registers itself as the client's purchase listener.
 */
class BillingManager private constructor(private val application: Application) :
  PurchasesUpdatedListener {
  private val TAG = "BillingManager"
  /**
   * Assigned during construction by the init block, and replaced with a fresh client each time
   * startBillingClient reconnects.
   */
  private lateinit var billingClient: BillingClient
  
  /**
   * Construction starts the connection immediately, so setup callbacks may arrive before the
   * caller has stored the instance.
   */
  init {
    setupBillingClient(context = application)
  }
  
  private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, list ->
    onPurchasesUpdated(billingResult, list)
  }
  
  /**
   * A new client is built rather than restarting the old one. While CONNECTING or CONNECTED this
   * does nothing, so repeated calls during a connect do not stack clients.
   */
  private fun startBillingClient(context: Context) {
    // Reconnect only when the client is closed or disconnected
    if (billingClient.connectionState == BillingClient.ConnectionState.CLOSED ||
      billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED
    ) {
      setupBillingClient(context)
    }
  }
  
  private fun setupBillingClient(context: Context) {
    // Passing this as the listener routes every purchase result to onPurchasesUpdated. Pending
    // purchases are enabled for one-time products.
    billingClient = BillingClient.newBuilder(context).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
      .setListener(this).build()
    val listener = object : BillingClientStateListener {
      override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
          // The BillingClient is ready. You can query purchases here.
          Log.d(TAG, "Billing Client is ready")
          // Owned purchases and product details are refreshed on every successful connect,
          // including reconnects. Non-OK setup results are ignored and get no retry.
          queryPurchases(context)
          queryProductDetails()
        }
      }
      
      // Nothing reconnects here. Reconnection only happens later, when queryPurchases or
      // launchBillingFlow finds the client not ready.
      override fun onBillingServiceDisconnected() {
        Log.d(TAG, "Disconnected from Billing Service")
      }
    }
    billingClient.startConnection(listener)
  }
  
  /**
   * Only OK updates the shared map. Every other listed code is just logged, so earlier product
   * details stay in place.
   */
  private fun onProductDetailsResponse(
    billingResult: BillingResult,
    productDetails: List<ProductDetails>
  ) {
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    val numProducts: Int
    
    when (responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        Log.i(TAG, "onProductDetailsResponse: $debugMessage")
        // LIST_OF_PRODUCTS holds two ids, so numProducts is 2.
        numProducts = LIST_OF_PRODUCTS.size
        
        val allProductsWithProductDetails =
          InAppPurchaseUtil.instance.productWithProductDetails
        val newMap = HashMap<String, ProductDetails>()
        // A duplicate productId overwrites the earlier entry, so the map holds at most one entry
        // per id.
        for (productDetail in productDetails) {
          newMap[productDetail.productId] = productDetail
        }
        
        if (newMap.size == numProducts) {
          Log.i(TAG, "onProductDetailsResponse: Found ${newMap.size} ProductDetails")
        } else {
          Log.e(
            TAG, "onProductDetailsResponse: " + "Expected $numProducts, Found " + "${newMap.size} " + "ProductDetails. " + "Check to see if the Products you requested are correctly published " + "in the Google Play Console."
          )
        }
        
        // The map is posted even when it is short. If only meter_pro is published, size 1 differs
        // from 2, so an error is logged but a one-entry map is still delivered.
        allProductsWithProductDetails.postValue(newMap)
      }
      
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
      BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
      BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
      BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
      BillingClient.BillingResponseCode.DEVELOPER_ERROR,
      BillingClient.BillingResponseCode.ERROR -> {
        Log.e(TAG, "onProductDetailsResponse: $responseCode $debugMessage")
      }
      
      BillingClient.BillingResponseCode.USER_CANCELED,
      BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
      BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
        Log.wtf(TAG, "onProductDetailsResponse: $responseCode $debugMessage")
      }
    }
  }
  
  /**
   * Only OK changes entitlements. Codes not listed below reach no branch, so only the debug line
   * logs them.
   */
  override fun onPurchasesUpdated(
    billingResult: BillingResult,
    purchases: MutableList<Purchase>?
  ) {
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage")
    when (responseCode) {
      BillingClient.BillingResponseCode.OK -> {
        if (purchases == null) {
          Log.d(TAG, "onPurchasesUpdated: null purchase list")
          // A null list is treated like an empty one, which turns both meter pro and ad free off.
          processPurchases(application, null)
        } else {
          processPurchases(application, purchases)
        }
      }
      
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.i(
        TAG, "onPurchasesUpdated: The user already owns this item"
      )
      
      BillingClient.BillingResponseCode.DEVELOPER_ERROR -> Log.e(
        TAG,
        "onPurchasesUpdated: Developer error means that Google Play " + "does not recognize the configuration. If you are just getting started, " + "make sure you have configured the application correctly in the " + "Google Play Console. The Product product ID must match and the APK you " + "are using must be signed with release keys."
      )
      
      BillingClient.BillingResponseCode.USER_CANCELED -> Log.i(
        TAG, "onPurchasesUpdated: User canceled the purchase"
      )
    }
  }
  
  /**
   * Query results fully replace entitlement state. An empty list disables both products.
   */
  private fun onQueryPurchasesResponse(purchasesList: List<Purchase>) {
    processPurchases(application, purchasesList)
  }
  
  fun queryProductDetails() {
    // Each id is requested as a SUBS product, so both ids must be published as subscriptions to
    // come back.
    val productList = ArrayList<QueryProductDetailsParams.Product>(LIST_OF_PRODUCTS.size)
    for (product in LIST_OF_PRODUCTS) {
      productList.add(
        QueryProductDetailsParams.Product.newBuilder().setProductId(product)
          .setProductType(BillingClient.ProductType.SUBS).build()
      )
    }
    val params =
      QueryProductDetailsParams.newBuilder().setProductList(productList).build()
    billingClient.queryProductDetailsAsync(
      params
    ) { billingResult: BillingResult, productDetailsResult: QueryProductDetailsResult ->
      onProductDetailsResponse(billingResult, productDetailsResult.productDetailsList)
    }
  }
  
  /**
   * When the client is missing or not ready, no query runs on this call. An analytics event is
   * logged and a reconnect is started, and the reconnect's setup callback runs the query once
   * connected.
   */
  fun queryPurchases(context: Context) {
    if (!::billingClient.isInitialized || !billingClient.isReady) {
      FirebaseAnalytics.getInstance(context).logEvent("billingClient_is_not_ready", null)
      if (!::billingClient.isInitialized) return
      startBillingClient(context)
      return
    }
    Log.d(TAG, "queryPurchases: SUBS")
    billingClient.queryPurchasesAsync(
      QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
    ) {
      // The BillingResult is discarded, so whatever list arrives is processed as the current set
      // of purchases.
      _: BillingResult, purchaseList: List<Purchase> -> onQueryPurchasesResponse(purchaseList)
    }
  }
  
  /**
   * subscriptionIndex selects one entry of the product's subscriptionOfferDetails, and its offer
   * token goes into the flow.
   */
  fun launchBillingFlow(
    activity: Activity, productDetails: ProductDetails?, subscriptionIndex: Int
  ) {
    // With no details or no connection, the purchase is abandoned. queryPurchases is called here
    // to trigger a reconnect and refresh before the toast is shown.
    if (!billingClient.isReady || productDetails == null) {
      queryPurchases(activity)
      // BillingClient isn't ready
      Log.e(TAG, "launchBillingFlow: BillingClient is not ready")
      Toast.makeText(activity, R.string.problem_connecting_to_google_billing, Toast.LENGTH_SHORT)
        .show()
      return
    }
    
    // List.get throws for an index outside the offer list. When the product has no offer list,
    // offerToken is null and no token is set.
    val offerToken = productDetails.subscriptionOfferDetails?.get(subscriptionIndex)?.offerToken
    val productDetailsParamsList = listOf(
      BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        .apply {
          if(offerToken != null) {
            setOfferToken(offerToken)
          }
        }.build()
    )
    
    val billingFlowParams =
      BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
        .build()
    
    // The returned result only says whether the flow launched. The purchase outcome arrives later
    // through onPurchasesUpdated.
    val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
    val responseCode = billingResult.responseCode
    val debugMessage = billingResult.debugMessage
    Log.d(TAG, "launchBillingFlow: BillingResponse $responseCode $debugMessage")
  }
  
  private fun processPurchases(context: Context, purchasesList: List<Purchase>?) {
    if (!purchasesList.isNullOrEmpty()) {
      for (purchase in purchasesList) {
        Log.d(TAG, "processPurchases: $purchase")
        // Link subscription to user's account based on purchase token
        CoroutineScope(Dispatchers.IO + ApiService.coroutineExceptionHandler).launch {
          if (SupabaseRealtimeRepository.instance.isLoggedIn()) {
            SubscriptionRepository.getInstance(application).maybeLinkSubscription(purchase)
          }
        }
        // For item types that can be acknowledged, verify that the purchase
        // has been acknowledged and deliver the entitlement to the user.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
          // PENDING purchases and already-acknowledged ones are not acknowledged. The
          // acknowledgement result is only recorded as an analytics event and is not retried.
          val ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken).build()
          billingClient.acknowledgePurchase(ackPurchaseParams) { billingResult ->
            when (billingResult.responseCode) {
              BillingClient.BillingResponseCode.OK -> FirebaseAnalytics.getInstance(context)
                .logEvent("billing_result_okay", null)
              
              BillingClient.BillingResponseCode.USER_CANCELED -> FirebaseAnalytics.getInstance(
                context
              ).logEvent("user_cancelled", null)
              
              BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> FirebaseAnalytics.getInstance(
                context
              ).logEvent("billing_result_billing_unavailable", null)
              
              BillingClient.BillingResponseCode.ERROR, BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> FirebaseAnalytics.getInstance(
                context
              ).logEvent("billing_result_error", null)
              
              else -> FirebaseAnalytics.getInstance(context)
                .logEvent("billing_result_not_handled", null)
            }
          }
        }
      }
      // Grant entitlement to the user.
      // If the Meter Pro Product is in the SKU list and purchased...
      val isMeterProPurchased = purchasesList.any {
        // Only PURCHASED counts, so a pending meter_pro purchase leaves the flag false. For a list
        // with one PURCHASED ad_free purchase, meter pro becomes false and ad free becomes true.
        it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains(METER_PRO_PRODUCT)
      }
      
      InAppPurchaseUtil.instance.setIsMeterProEnabled(context, isMeterProPurchased, true)
      
      // If the Ad Free Product is in the SKU list and purchased...
      val isAdFreePurchased = purchasesList.any {
        it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains(AD_FREE_PRODUCT)
      }
      
      InAppPurchaseUtil.instance.setAdFreeEnabled(context, isAdFreePurchased, true)
    } else {
      // Both flags are cleared whenever the list is null or empty.
      InAppPurchaseUtil.instance.setIsMeterProEnabled(application, false, true)
      InAppPurchaseUtil.instance.setAdFreeEnabled(application, false, true)
    }
  }
  
  companion object {
    /**
     * Volatile makes a manager written by initialize on one thread visible to instance reads on
     * another. Calling initialize again replaces the manager and builds a second client.
     */
    @Volatile
    private var manager: BillingManager? = null
    
    /**
     * Order matters: METER_PRO_PRODUCT reads index 0 and AD_FREE_PRODUCT reads index 1.
     */
    private val LIST_OF_PRODUCTS: List<String> = ArrayList<String>().apply {
      add("meter_pro")
      add("ad_free")
    }
    
    val METER_PRO_PRODUCT: String = LIST_OF_PRODUCTS[0]
    val AD_FREE_PRODUCT: String = LIST_OF_PRODUCTS[1]
    
    /**
     * Throws IllegalStateException until initialize has run.
     */
    val instance: BillingManager
      get() {
        val instance = manager
        return instance ?: throw IllegalStateException("BillingManager is not initialized")
      }
    
    fun initialize(application: Application) {
      manager = BillingManager(application)
    }
  }
  
}
