/*
 * Hosts a Compose screen where the user can watch a rewarded ad, and handles loading and showing
 * that ad. The view model emits effects, and ShowRewardedAd either shows an ad that is already
 * loaded or raises the view model's loading flag and starts a load. The fields rewardedAd and
 * isRewardedAdLoading are shared by the effect handler, onResume and the load callbacks. Together
 * they keep at most one load running and at most one ad held. When a load finishes while the
 * loading flag is up, the callback clears the flag and either shows the ad or shows a
 * network-error toast.
 */
package midanix.ridemeter.rewarded_pro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.rewarded_pro.RewardedProViewModel.ViewEffects
import midanix.ridemeter.ui.theme.AppTheme

class RewardedProFragment : MeterBaseFragment() {

    /**
     * The factory passes in the application and the shared repository, and viewModels scopes the
     * instance to this fragment.
     */
    private val viewModel by viewModels<RewardedProViewModel> {
        RewardedProViewModel.Factory(
            application = requireActivity().application,
            rewardedProRepository = RewardedProRepository.getInstance(requireActivity().application),
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the fragment's view lifecycle is destroyed, rather
            // than when the fragment itself is destroyed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                AppTheme {
                    RewardedProScreen(viewModel = viewModel)
                }
            }
        }
    }

    /**
     * Holds at most one ready ad, and it is cleared as soon as it has been shown.
     */
    var rewardedAd: RewardedAd? = null
    /**
     * Stops a second load from starting while one is still in flight.
     */
    var isRewardedAdLoading: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Collected in the view lifecycle scope, so effects stop arriving once the view is
        // destroyed.
        viewModel.viewEffects.onEach { viewEffect ->
            when (viewEffect) {
                ViewEffects.GoBack -> {
                    requireActivity().onBackPressed()
                }
                is ViewEffects.ShowNetworkToast -> {
                    // The toast text itself is used as the analytics event name.
                    FirebaseAnalytics.getInstance(requireContext()).logEvent(viewEffect.toastText, null)
                    Toast.makeText(requireContext(), viewEffect.toastText, Toast.LENGTH_SHORT).show()
                }
                ViewEffects.ShowRewardedAd -> {
                    if (rewardedAd != null) {
                        showRewardedAdIfLoaded()
                    } else {
                        // With no ad ready, the loading flag tells the load callbacks to show the
                        // ad, or report failure, as soon as the load ends.
                        viewModel.setLoading(true)
                        maybeLoadRewardedAd()
                    }
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun showRewardedAdIfLoaded() {
        // Callers reach this only after rewardedAd is set, so the non-null assertion holds.
        val ad = rewardedAd!!
        // The lambda is the reward listener, so the count rises only when the user earns the
        // reward, not merely when the ad opens.
        ad.show(requireActivity()) { _ ->
            viewModel.incrementRewardedProCount()
            FirebaseAnalytics.getInstance(requireContext()).logEvent("rewarded_pro_ad_shown", null)
        }
        // Drops the used ad and starts preloading the next one straight away.
        rewardedAd = null
        maybeLoadRewardedAd()
    }

    override fun getTagString(): String? {
        return null
    }

    override fun getToolBarTitle(): String? {
        return null
    }

    override fun isActionBarEnabled(): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        FirebaseAnalytics.getInstance(requireContext()).logEvent("rewarded_pro_screen", null)
        // Preloads on each resume so that a later request can show an ad without waiting.
        maybeLoadRewardedAd()
    }

    fun maybeLoadRewardedAd() {
        // With an ad already held, or with a load already running, this call does nothing.
        if (rewardedAd == null && !isRewardedAdLoading) {

            val adRequest = AdRequest.Builder().build()
            isRewardedAdLoading = true
            RewardedAd.load(requireContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        isRewardedAdLoading = false
                        // The in-flight flag is reset before this check, so a result that arrives
                        // while the fragment is not resumed still frees the next load but is
                        // otherwise ignored.
                        if (!isResumed) return
                        FirebaseAnalytics.getInstance(requireContext()).logEvent("rewarded_pro_ad_failed_to_load", null)
                        rewardedAd = null
                        // Only a waiting user request gets a toast, and a background preload fails
                        // with just the analytics event.
                        if (viewModel.isLoading.value == true) {
                            viewModel.setLoading(false)
                            FirebaseAnalytics.getInstance(requireContext())
                                .logEvent("rewarded_pro_ad_failed_to_show", null)
                            Toast.makeText(requireContext(), R.string.network_error, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onAdLoaded(loadedAd: RewardedAd) {
                        isRewardedAdLoading = false
                        if (!isResumed) return
                        FirebaseAnalytics.getInstance(requireContext()).logEvent("rewarded_pro_ad_loaded", null)
                        rewardedAd = loadedAd
                        // If the user is waiting, this clears the spinner and shows the ad at
                        // once, and otherwise the ad is kept for the next request.
                        if (viewModel.isLoading.value == true) {
                            viewModel.setLoading(false)
                            showRewardedAdIfLoaded()
                        }
                    }
                })
        }
    }
}
