// A stand-in for the Google Mobile Ads (AdMob) API classes, which no registry serves here. It serves
// no ad: every load ends, on the main thread, in onAdFailedToLoad with a "no fill" LoadAdError, so
// the app's no-ad paths run. AdView is an empty FrameLayout.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.rewarded.RewardItem

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class LoadAdError(val code: Int, val message: String, val domain: String) {
    override fun toString() = "LoadAdError(code=$code, message=$message, domain=$domain)"

    internal companion object {
        private const val ERROR_CODE_NO_FILL = 3

        fun noFill() = LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads")

        /** Reports "no fill" after the caller returns, as a real load finishes later. */
        fun postNoFill(onFailed: (LoadAdError) -> Unit): Runnable =
            Runnable { onFailed(noFill()) }.also { Handler(Looper.getMainLooper()).post(it) }
    }
}

abstract class AdListener {
    open fun onAdClicked() {}

    open fun onAdClosed() {}

    open fun onAdFailedToLoad(adError: LoadAdError) {}

    open fun onAdImpression() {}

    open fun onAdLoaded() {}

    open fun onAdOpened() {}
}

class AdError(val code: Int, val message: String, val domain: String)

abstract class FullScreenContentCallback {
    open fun onAdClicked() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdImpression() {}

    open fun onAdShowedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var size: AdSize? = null
    private var pendingLoad: Runnable? = null

    fun setAdSize(adSize: AdSize) {
        size = adSize
    }

    /** The listener is read when the failure is delivered, so one set after loadAd still hears it. */
    fun loadAd(adRequest: AdRequest) {
        pendingLoad = LoadAdError.postNoFill { adListener?.onAdFailedToLoad(it) }
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        pendingLoad?.let { Handler(Looper.getMainLooper()).removeCallbacks(it) }
        adListener = null
    }
}
