/*
 * Shows the rates of one fare, taken from a ride service passed in the fragment's arguments, and
 * lets the user turn the minimum fare on or off. newInstance puts the RideService into a Bundle,
 * onCreate reads it back and keeps its selected fare, and onViewCreated formats that fare's
 * amounts as currency. The switch writes its state to DataStoreRepository, and
 * setMinimumFareEnabled reads the stored value back to set the switch and enable or dim the
 * minimum-fare row. The binding exists only between onCreateView and onDestroyView, so all view
 * access must fall in that window.
 */
package midanix.ridemeter.fare_details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.FragmentFareDetailsBinding
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.RideService
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.common.util.Utils

class FareDetailsFragment : MeterBaseFragment() {
    private var _binding: FragmentFareDetailsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; every view getter below goes
     * through it.
     */
    private val binding get() = _binding!!

    private val mSwitchMinimumFare: Switch get() = binding.fragmentFareDetailsSwitchMinimumFare
    private val mTextViewBaseFareCost: TextView get() = binding.fragmentFareDetailsTextViewBaseFareCost
    private val mTextViewExtraFeesCost: TextView get() = binding.fragmentFareDetailsTextViewExtraFeesCost
    private val mTextViewMinimumFareCost: TextView get() = binding.fragmentFareDetailsTextViewMinimumFareCost
    private val mTextViewMinimumFareLabel: TextView get() = binding.fragmentFareDetailsTextViewMinimumFareLabel
    private val mTextViewDistanceCost: TextView get() = binding.fragmentFareDetailsTextViewDistanceCost
    private val mTextViewTimeCost: TextView get() = binding.fragmentFareDetailsTextViewTimeCost
    private val mTextViewDistanceLabel: TextView get() = binding.fragmentFareDetailsTextViewDistanceLabel
    /**
     * Stays null when the arguments hold no ride service, and each later mFare!! would then throw.
     */
    private var mFare: Fare? = null
    private var mRideService: RideService? = null

    override fun getToolBarTitle(): String? {
        // Depends on onCreate having already set mFare from the arguments.
        return mFare!!.displayName
    }

    override fun getTagString(): String = "fare_details_fragment_tag"
    override fun isDisplayHomeAsUpEnabled(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Yields null if the key is absent, which the check below handles.
        mRideService = requireArguments().getParcelable(SELECTED_RIDE_SERVICE_KEY)
        if (mRideService != null) {
            mFare = mRideService!!.selectedFare
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFareDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mTextViewBaseFareCost.text = Utils.formatCurrency(mFare!!.base, requireContext())
        mTextViewExtraFeesCost.text = Utils.formatCurrency(mFare!!.safeRideFee, requireContext())
        mTextViewMinimumFareCost.text = Utils.formatCurrency(mFare!!.minimumFare, requireContext())
        // distanceRate fills the distance row in both unit systems; only the label below changes with
        // the fare's metric flag.
        mTextViewDistanceCost.text = Utils.formatCurrency(mFare!!.distanceRate, requireContext())
        mTextViewTimeCost.text = Utils.formatCurrency(mFare!!.minuteRate, requireContext())
        mTextViewDistanceLabel.text = getString(
            if (mFare!!.metric) {
                R.string.price_per_kilometer
            } else {
                R.string.price_per_mile
            }
        )
        // Syncs the switch and row with the stored value when the view is built.
        setMinimumFareEnabled()
        mSwitchMinimumFare.setOnCheckedChangeListener { _, isChecked ->
            lifecycleScope.launch {
                DataStoreRepository.getInstance(requireActivity().application).setMinimumFareEnabled(isChecked)
                // When the stored value is read back and isChecked gets the value it already has,
                // the listener does not fire again, so one toggle leads to a single write and a
                // single refresh.
                if (_binding != null) setMinimumFareEnabled()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs the event on every resume, including returns from other screens, not only on first
        // display.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        firebaseAnalytics.logEvent("fare_details_screen", null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views while it outlives its view.
        _binding = null
    }

    fun setMinimumFareEnabled() {
        // Tied to the view's lifecycle, so the update is cancelled if the view is destroyed before
        // the stored value arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            val isEnabled = DataStoreRepository.getInstance(requireActivity().application).getMinimumFareEnabled()
            mTextViewMinimumFareLabel!!.isEnabled = isEnabled
            mTextViewMinimumFareCost!!.isEnabled = isEnabled
            mSwitchMinimumFare!!.isChecked = isEnabled
        }
    }

    companion object {
        private const val SELECTED_RIDE_SERVICE_KEY = "selected_ride_service_key"
        /**
         * Keeps the ride service in the arguments so it survives fragment recreation and onCreate
         * can read it again.
         */
        fun newInstance(selectedRideService: RideService): FareDetailsFragment {
            val args = Bundle()
            args.putParcelable(SELECTED_RIDE_SERVICE_KEY, selectedRideService)
            val fragment = FareDetailsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
