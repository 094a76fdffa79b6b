package midanix.ridemeter.ads

import android.app.Activity
import android.content.Context

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import midanix.ridemeter.common.util.SharedPreferencesUtils
import midanix.ridemeter.repository.AnalyticsRepository
import midanix.ridemeter.repository.SubscriptionRepository

/**
 * Holds at most one loaded interstitial; it is cleared once that ad is dismissed or fails to show,
 * or a ride credit is consumed.
 */
class InterstitialAdManager(private val analyticsRepository: AnalyticsRepository) {
    private var loadedInterstitialAd: InterstitialAd? = null

    companion object {
        @Volatile
        private var instance: InterstitialAdManager? = null

        fun getInstance(): InterstitialAdManager =
            instance ?: synchronized(this) {
                instance ?: InterstitialAdManager(AnalyticsRepository.getInstance()).also { instance = it }
            }
    }

    fun maybeLoadAd(context: Context) {
        // An already held ad is kept rather than replaced. The field stays null until a load
        // finishes, so calls made while a load is pending each start another request.
        if (SharedPreferencesUtils.shouldShowAd(context) && loadedInterstitialAd == null) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                context,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        analyticsRepository.track("ad_load_error")
                        loadedInterstitialAd = null
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        analyticsRepository.track("ad_loaded")
                        loadedInterstitialAd = interstitialAd
                    }
                }
            )
        }
    }

    /**
     * Tries to show the interstitial ad.
     * Also consumes an ad-free ride credit if one is available and no ad was shown.
     *
     * @param activity The activity from which the ad should be shown.
     * @return true if an ad was shown, false otherwise (e.g., ads not enabled, no ad loaded, or ad-free credit used).
     */
    fun maybeShowAd(activity: Activity): Boolean {
        val context = activity.applicationContext
        if (SharedPreferencesUtils.shouldShowAd(context)) {
            // `== true` counts a null flag as not enabled. With either flag set, the held ad is
            // not shown and stays loaded.
            val adFreeRideCreditsEnabled = SubscriptionRepository.getInstance().isMeterProEnabled.value == true ||
                                          SubscriptionRepository.getInstance().isAdFreeEnabled.value == true
            val adToShow = loadedInterstitialAd
            if (adToShow != null && !adFreeRideCreditsEnabled) {
                // The callback is attached before show() so no event for this showing is missed.
                adToShow.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        analyticsRepository.track("ad_clicked")
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        loadedInterstitialAd = null
                    }

                    override fun onAdDismissedFullScreenContent() {
                        analyticsRepository.track("ad_dismissed")
                        // Clearing after dismissal lets the next maybeLoadAd call fetch a fresh
                        // ad.
                        loadedInterstitialAd = null
                    }

                    override fun onAdImpression() {
                        analyticsRepository.track("ad_impression")
                    }

                    override fun onAdShowedFullScreenContent() {
                        analyticsRepository.track("ad_shown_full_screen")
                    }
                }
                adToShow.show(activity)
                return true
            }
        } else {
            if(SharedPreferencesUtils.consumeAdFreeRideCreditIfAvailable(context)) {
                // Dropping the held ad means the next maybeLoadAd call requests a new one.
                loadedInterstitialAd = null
            }
        }
        return false
    }

    /**
     * Checks if an ad is ready to be shown but doesn't actually show it.
     * This function fully encapsulates the logic for determining if an ad will be shown.
     *
     * @param context The context needed to check ad conditions.
     * @return true if an ad is available and eligible to be shown, false otherwise.
     */
    fun isAdReadyToShow(context: Context): Boolean {
        // Applies the same ad and subscription checks as maybeShowAd, but changes nothing.
        if (loadedInterstitialAd != null && SharedPreferencesUtils.shouldShowAd(context)) {
            val adFreeRideCreditsEnabled = SubscriptionRepository.getInstance().isAdFreeEnabled.value == true || SubscriptionRepository.getInstance().isMeterProEnabled.value == true
            return !adFreeRideCreditsEnabled
        }
        return false
    }
}
