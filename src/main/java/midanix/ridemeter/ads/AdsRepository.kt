package midanix.ridemeter.ads

import android.app.Activity
import android.app.Application

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.utils.SharedPreferencesUtils

/**
 * Holds at most one loaded interstitial for the whole process; it is cleared after dismissal or a
 * failed show so the next maybeLoadAd can fetch another.
 */
class AdsRepository private constructor(
    val application: Application
) {
    private val _interstitialAd: MutableStateFlow<InterstitialAd?> = MutableStateFlow(null)

    val interstitialAdFlow: StateFlow<InterstitialAd?> = _interstitialAd.asStateFlow()

    fun maybeLoadAd() {
        // The null check stops a new request from replacing a loaded ad that has not been shown
        // yet.
        if (SharedPreferencesUtils.shouldShowAd(application) && _interstitialAd.value == null) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(application, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    FirebaseAnalytics.getInstance(application).logEvent("ad_load_error", null)
                    // Leaving the value null lets a later maybeLoadAd call retry.
                    _interstitialAd.value = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    FirebaseAnalytics.getInstance(application).logEvent("ad_loaded", null)
                    _interstitialAd.value = interstitialAd
                }
            })
        }
    }

    fun maybeShowAd(activity: Activity): Boolean {
        // Either purchase suppresses showing, but a loaded ad stays stored.
        val purchased = InAppPurchaseUtil.instance.isMeterProEnabled.value || InAppPurchaseUtil.instance.isAdFreeEnabled.value
        val interstitialAd = _interstitialAd.value
        return if (interstitialAd != null && !purchased) {
            // The callback is set before show so the shown and dismissed events are received.
            interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    // Called when a click is recorded for an ad.
                    FirebaseAnalytics.getInstance(application).logEvent("ad_clicked", null)
                }

                override fun onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    FirebaseAnalytics.getInstance(application).logEvent("ad_dismissed", null)
                    // Clearing on dismiss means a shown ad is never reused and lets maybeLoadAd
                    // request the next one.
                    _interstitialAd.value = null
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    _interstitialAd.value = null
                }

                override fun onAdImpression() {
                    // Called when an impression is recorded for an ad.
                   FirebaseAnalytics.getInstance(application).logEvent("ad_impression", null)
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    FirebaseAnalytics.getInstance(application).logEvent("ad_shown_full_screen", null)
                }
            }
            interstitialAd.show(activity)
            // True means show was called, not that the ad appeared.
            true
        } else {
            false
        }
    }
    companion object {
        private var adsRepository: AdsRepository? = null
        /**
         * Created lazily; the first Application passed is kept for every later call.
         */
        fun getInstance(application: Application) = adsRepository ?: AdsRepository(application).also {
            adsRepository = it
        }
    }
}
