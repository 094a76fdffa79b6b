/*
 * Swaps fragments in one container, starts GpsService as a foreground service, forwards billing
 * calls to BillingManager, keeps at most one rewarded ad loaded, and sends a fare total to Square
 * or PayPal Here. The ad state is shared by the load callbacks and consumeRewardedAdAfterWatching,
 * which clears the held ad and starts the next load.
 */
package midanix.ridemeter

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.billingclient.api.ProductDetails
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.squareup.sdk.pos.ChargeRequest
import com.squareup.sdk.pos.CurrencyCode
import com.squareup.sdk.pos.PosSdk
import java.text.MessageFormat
import kotlin.math.roundToInt
import midanix.ridemeter.billing.BillingManager
import midanix.ridemeter.deprecated.oldmeterridescreen.GpsService
import midanix.ridemeter.models.ProPayPalInvoice
import midanix.ridemeter.permissions.PermissionsFragment
import midanix.ridemeter.repository.CurrencyRepository
import midanix.ridemeter.screens.tripoptions.TripOptionsViewModel
import midanix.ridemeter.tabs.TabsFragment
import midanix.ridemeter.utils.NavigationUtils

/**
 * Host of the older Fragment screens: one container that shows the tabs, the permissions screen
 * and what the fragments put there. Nothing in the current program starts it.
 */
class MainActivity : AppCompatActivity() {

    /** The loaded rewarded ad, null until one loads and again once it is consumed. */
    var rewardedAd: RewardedAd? = null
        /**
         * Only this activity sets or clears the ad. Callers read it, show it, then call
         * consumeRewardedAdAfterWatching.
         */
        private set
    /**
     * Stops a second RewardedAd.load while the first one's callback is pending. Both callbacks
     * clear it.
     */
    private var isRewardedAdLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs only on first creation. After recreation the fragment manager restores the shown
        // fragment, and replacing it here would throw that fragment away.
        if (savedInstanceState == null) {
            showTabsFragment()
        }
    }

    /** The tabs screen. */
    fun showTabsFragment() {
        val tabs = TabsFragment()
        NavigationUtils.replaceFragment(supportFragmentManager, R.id.activity_main_container, tabs, false)
    }

    fun showPermissionsFragment() {
        NavigationUtils.replaceFragment(supportFragmentManager, R.id.activity_main_container, PermissionsFragment(), true)
    }

    /**
     * Only fine location is checked, so a grant of coarse location alone returns false.
     */
    fun hasLocationPermissions(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Starts (or resumes) the ride meter service. */
    fun startService() {
        // On API 26 and up, GpsService must then call startForeground within the platform's time
        // limit.
        ContextCompat.startForegroundService(this, Intent(this, GpsService::class.java))
    }

    fun queryPurchases() {
        BillingManager.instance.queryPurchases(this)
    }

    fun launchBillingFlow(productDetails: ProductDetails, offerIndex: Int) {
        BillingManager.instance.launchBillingFlow(this, productDetails, offerIndex)
    }

    /** At most one load runs at a time, and none while an ad is held. */
    fun maybeLoadRewardedAd() {
        if (rewardedAd != null || isRewardedAdLoading) return
        isRewardedAdLoading = true
        RewardedAd.load(this, REWARDED_AD_UNIT_ID, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) {
                isRewardedAdLoading = false
                // The label is needed because the callback's parameter hides the property of the
                // same name.
                this@MainActivity.rewardedAd = rewardedAd
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                isRewardedAdLoading = false
                rewardedAd = null
            }
        })
    }

    /** A shown ad can't be shown again: it is dropped and the next one starts loading. */
    fun consumeRewardedAdAfterWatching() {
        // The ad is cleared first, so the guard in maybeLoadRewardedAd lets the next load start.
        rewardedAd = null
        maybeLoadRewardedAd()
    }

    /** Charges totalCost (in major units of the chosen currency) in Square when asked, else in PayPal Here. */
    fun startTransaction(totalCost: Float, shouldStartSquare: Boolean) {
        // With no currency chosen yet, nothing is charged and no message is shown.
        val currency = CurrencyRepository.getInstance().currency.value ?: return
        try {
            if (shouldStartSquare) {
                var amountAtomic = totalCost
                // Multiplies by 10 once per fraction digit to get minor units. For example, 12.34
                // in a currency with two digits gives 1233.9999 as a float, which roundToInt turns
                // into 1234. With zero digits, 500 stays 500.
                repeat(currency.defaultFractionDigits) { amountAtomic *= 10 }
                val chargeRequest = ChargeRequest.Builder(amountAtomic.roundToInt(), CurrencyCode.valueOf(currency.currencyCode)).build()
                val posClient = PosSdk.createClient(applicationContext, TripOptionsViewModel.SQUARE_APPLICATION_ID)
                startActivityForResult(posClient.createChargeIntent(chargeRequest), SQUARE_CHARGE_REQUEST_CODE)
            } else {
                val invoice = ProPayPalInvoice().apply {
                    // A single line item at quantity 1 carries the whole total.
                    addItemWithName("Meter App Transaction", "Transaction from Meter App", totalCost.toDouble(), 1.0)
                    currencyCode = currency.currencyCode
                }
                // MessageFormat substitutes only {0} to {2} in the pattern. The returnUrl's own
                // placeholders such as {Type} are inside an argument, so they pass through encoded
                // and unchanged.
                val paymentUrl = MessageFormat.format(
                    "paypalhere://takePayment/v2?accepted={0}&returnUrl={1}&invoice={2}&step=choosePayment",
                    Uri.encode("cash,card,paypal"),
                    Uri.encode("pphsample://handleResponse/?Type={Type}&InvoiceId={InvoiceId}&Tip={Tip}&Email={Email}&TxId={TxId}&GrandTotal={GrandTotal}"),
                    ProPayPalInvoice.Converter.serializeToUrlEncodedJSonString(invoice),
                )
                // If no installed app handles the paypalhere scheme, this throws
                // ActivityNotFoundException, which the catch below handles.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, if (shouldStartSquare) R.string.please_try_again_later else R.string.paypal_here_app_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * These repeat BillingManager's product ids so callers can read them through MainActivity.
         */
        val METER_PRO_PRODUCT: String = BillingManager.METER_PRO_PRODUCT
        val AD_FREE_PRODUCT: String = BillingManager.AD_FREE_PRODUCT
        private const val REWARDED_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        private const val SQUARE_CHARGE_REQUEST_CODE = 1
    }
}
