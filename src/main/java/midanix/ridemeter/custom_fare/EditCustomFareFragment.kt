/*
 * Screen for creating a new fare or editing one passed in as an argument, backed by
 * EditCustomFareViewModel. The ViewModel owns the field values: each of its flows is copied into
 * an edit field or switch, and each cost field sends its text back whenever it gains or loses
 * focus. Fee rows are rebuilt from the fee list on every emission, while the set of checked fees
 * is held in this fragment and only handed to the ViewModel when saving. Saving starts from the
 * toolbar done item, added on resume and removed on pause, or from the dialog shown on back press;
 * view effects from the ViewModel then clear fields, show errors or leave the screen.
 */
package midanix.ridemeter.custom_fare

import android.content.Context
import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.app.AlertDialog

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.BackPressed
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.custom_fare.EditCustomFareViewModel.ViewEffects
import midanix.ridemeter.databinding.FragmentEditCustomFareBinding
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.fees.FeeLineItemRepository
import midanix.ridemeter.fees.ManageFeesFragment
import midanix.ridemeter.managesubscription.ManageSubscriptionFragment
import midanix.ridemeter.models.Fare
import midanix.ridemeter.models.FeeLineItem
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.pro.InAppPurchaseUtil
import midanix.ridemeter.repository.SupabaseRealtimeRepository
import midanix.ridemeter.select_currency.CurrencyRepository
import midanix.ridemeter.utils.NavigationUtils
import midanix.ridemeter.utils.SharedPreferencesUtils
import midanix.ridemeter.common.util.Utils
import midanix.ridemeter.viewmodel.BaseViewModelFactory

class EditCustomFareFragment : MeterBaseFragment(), BackPressed {

  private var _binding: FragmentEditCustomFareBinding? = null
  /**
   * Throws if read outside the span from onCreateView to onDestroyView, so every view access below
   * must stay inside that window.
   */
  private val binding get() = _binding!!
  private lateinit var menuProvider: MenuProvider

  override fun getToolBarTitle(): String {
    return getString(R.string.new_fare)
  }

  /**
   * Fee id to fee for every switch currently on; its values become the fee list passed to
   * viewModel.saveFare.
   */
  private val checkedFeeLineItemIdsToFeeLineItems = mutableMapOf<String, FeeLineItem>()
  /**
   * Ids of the fare's existing fees that have already been pre-checked once, so a later list
   * emission does not re-check a fee the user turned off.
   */
  private val seededPreselectedFeeIds = mutableSetOf<String>()
  /**
   * The factory only builds a ViewModel when none is stored for this fragment, so after recreation
   * the first fare is kept instead of a new default being built.
   */
  private val viewModel: EditCustomFareViewModel by viewModels {
    val app = requireActivity().application
    val currencyRepository = CurrencyRepository.getInstance(app)

    // With no Fare argument, as from newInstance(fleetId), a new fare is built with zero costs, a
    // numbered default name and the currently selected currency.
    val fare = arguments?.getParcelable<Fare>(SELECTED_RIDE_SERVICE_KEY_ARGUMENT) ?: run {
      val displayName = String.format(
        getString(R.string.custom_fare),
        SharedPreferencesUtils.getCustomFareCount(requireContext()),
      )
      // New fares use metric units unless the locale measures in US or UK units.
      val isMetric = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val measurementSystem = LocaleData.getMeasurementSystem(ULocale.getDefault())
        measurementSystem == LocaleData.MeasurementSystem.SI ||
          (measurementSystem != LocaleData.MeasurementSystem.US && measurementSystem != LocaleData.MeasurementSystem.UK)
      } else {
        // Below Android P the locale is not checked and new fares start in miles.
        false
      }
      Fare(
        0f, 0f, 0f, 0f, 0f,
        isMetric,
        displayName,
        0f, null, 0f,
        true,
        fleet_id = arguments?.getString(FLEET_ID_KEY_ARGUMENT),
        currencyCode = currencyRepository.currency.value.currencyCode,
      )
    }
    // The fleet id is only carried on new fares; an edited fare keeps whatever its parcel holds.
    BaseViewModelFactory {
      EditCustomFareViewModel(
        application = app,
        fare = fare,
        dataStoreRepository = DataStoreRepository.getInstance(app),
        fareRepository = FareRepository.getInstance(app),
        currencyRepository = currencyRepository,
        repository = FeeLineItemRepository.getInstance(app),
        supabaseRepository = SupabaseRealtimeRepository.getInstance(),
      )
    }
  }

  override fun getTagString(): String {
    return TAG
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    _binding = FragmentEditCustomFareBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Tapping the empty area moves focus to the hidden frame, which hides the keyboard and makes
    // any focused cost field fire its focus listener with hasFocus false.
    view.findViewById<View>(R.id.fragment_edit_custom_fare_linear_layout_container).setOnClickListener {
      mFrameFocus.requestFocus()
    }
    mFrameFocus.setOnFocusChangeListener { _: View?, b: Boolean ->
      if (b) {
        val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(mFrameFocus.windowToken, 0)
      }
    }
    // All collectors use the view lifecycle scope, so they stop at onDestroyView before _binding
    // is set to null.
    viewModel.viewEffects.onEach { viewEffect ->
      when (viewEffect) {
        ViewEffects.ClearBaseFareCostOnFocus -> binding.fragmentEditCustomFareEditTextBaseFareCost.setText("")
        ViewEffects.ClearDistanceCostOnFocus -> binding.fragmentEditCustomFareEditTextDistanceCost.setText("")
        ViewEffects.ClearExtraFeesCostOnFocus -> binding.fragmentEditCustomFareEditTextExtraFeesCost.setText("")
        ViewEffects.ClearMinimumFareCostOnFocus -> binding.fragmentEditCustomFareEditTextMinimumFareCost.setText("")
        ViewEffects.ClearTimeCostOnFocus -> binding.fragmentEditCustomFareEditTextTimeCost.setText("")
        ViewEffects.ClearTaxRate -> binding.fragmentEditCustomFareEditTextTaxRate.setText("")
        ViewEffects.GoBack -> {
          // Cleared first so hasFragmentsInBackStack reports false during the back press that
          // follows.
          mShouldShowConfirmationDialog = false
          requireActivity().onBackPressed()
        }

        ViewEffects.ShowNetworkToast -> {
          FirebaseAnalytics.getInstance(requireContext()).logEvent("fare_save_network_error", null)
          Toast.makeText(requireContext(), getString(R.string.failed_to_save_fare_please_try_again), Toast.LENGTH_SHORT).show()
        }
        // Sent by the Compose screen's fee toggle only; the switches here check Meter Pro themselves.
        ViewEffects.NavigateToManageSubscriptionScreen -> Unit
      }
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    // Each emission discards all fee rows and inflates one row per item. Example: the fare has fee
    // a and the items are [a, b]. The first emission pre-checks a, the user turns a off, and on
    // the next emission seededPreselectedFeeIds.add(a) returns false, so a stays unchecked.
    viewModel.getAllItems.onEach { items ->
      val existingSelectedFeeIds = viewModel.fare.fees?.map { it.id }?.toSet() ?: emptySet()
      binding.fragmentEditCustomFareLinearLayoutCustomFeesContainer.removeAllViews()
      for (item in items) {
        val customFeeItem: LinearLayout = layoutInflater.inflate(R.layout.fee_line_item, null) as LinearLayout
        val nameTextView: TextView = customFeeItem.findViewById<TextView>(R.id.feeNameTextView)
        val feeSwitch = customFeeItem.findViewById<SwitchCompat>(R.id.feeSwitch)
        val valueTextView = customFeeItem.findViewById<TextView>(R.id.feeAmountTextView)
        if (existingSelectedFeeIds.contains(item.id) && seededPreselectedFeeIds.add(item.id)) {
          checkedFeeLineItemIdsToFeeLineItems[item.id] = item
        }
        nameTextView!!.text = item.name
        // The checked state is set before the listener is attached, so filling the row does not
        // run the Meter Pro check or change the map.
        feeSwitch!!.isChecked = checkedFeeLineItemIdsToFeeLineItems.containsKey(item.id)
        valueTextView!!.text = Utils.formatCurrency(
          CurrencyAmountUntilUtil.convertToDouble(viewModel.currency.value.currencyCode, item.unitAmount),
          requireContext(),
        )
        feeSwitch.setOnCheckedChangeListener { _, isChecked ->
          if (!InAppPurchaseUtil.getInstance().isMeterProEnabled.value) {
            Toast.makeText(
              requireContext(),
              R.string.upgrade_meter_pro_to_enjoy_this_feature,
              Toast.LENGTH_LONG,
            ).show()
            NavigationUtils.replaceFragment(
              requireActivity().supportFragmentManager,
              R.id.activity_main_container,
              ManageSubscriptionFragment(),
              addToBackStack = true,
            )
          } else if (isChecked) {
            checkedFeeLineItemIdsToFeeLineItems[item.id] = item
          } else {
            checkedFeeLineItemIdsToFeeLineItems.remove(item.id)
          }
        }
        binding.fragmentEditCustomFareLinearLayoutCustomFeesContainer.addView(customFeeItem)
      }
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.displayName.onEach {
      binding.fragmentEditCustomFareEditTextFareName.setText(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.baseFareCost.onEach {
      // The hint is refreshed with each value so an empty field shows zero in the current currency
      // format.
      binding.fragmentEditCustomFareEditTextBaseFareCost.hint = Utils.formatCurrency(0.0, requireContext())
      binding.fragmentEditCustomFareEditTextBaseFareCost.setText(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.extraFeesCost.onEach {
      binding.fragmentEditCustomFareEditTextExtraFeesCost.hint = Utils.formatCurrency(0.0, requireContext())
      binding.fragmentEditCustomFareEditTextExtraFeesCost.setText(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.minimumFareCost.onEach {
      binding.fragmentEditCustomFareEditTextMinimumFareCost.hint = Utils.formatCurrency(0.0, requireContext())
      binding.fragmentEditCustomFareEditTextMinimumFareCost.setText(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.distanceCost.onEach {
      binding.fragmentEditCustomFareEditTextDistanceCost.hint = Utils.formatCurrency(0.0, requireContext())
      binding.fragmentEditCustomFareEditTextDistanceCost.setText(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.timeCost.onEach {
      binding.fragmentEditCustomFareEditTextTimeCost.hint = Utils.formatCurrency(0.0, requireContext())
      binding.fragmentEditCustomFareEditTextTimeCost.setText(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.taxRate.onEach {
      binding.fragmentEditCustomFareEditTextTaxRate.hint = Utils.formatPercentage(0.0f)
      binding.fragmentEditCustomFareEditTextTaxRate.setText(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.isMetric.onEach {
      binding.fragmentEditCustomFareSwitchMetric.isChecked = it
      // The distance label follows the unit, per kilometer or per mile.
      setTextViewDistanceLabel(it)
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    // Turning minimum fare off disables its label and field, but the value in the field is kept.
    viewModel.isMinimumFareEnabled.onEach {
      binding.fragmentEditCustomFareTextViewMinimumFareLabel.isEnabled = it
      binding.fragmentEditCustomFareEditTextMinimumFareCost.isEnabled = it
      binding.fragmentEditCustomFareSwitchMinimumFare.isChecked = it
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    viewModel.shouldShowLoading.onEach {
      binding.fragmentEditCustomFareProgressBarLoading.visibility = if (it) View.VISIBLE else View.GONE
    }.launchIn(viewLifecycleOwner.lifecycleScope)

    // The ViewModel is called on both focus gain and focus loss, with the text as it stands at
    // that moment.
    binding.fragmentEditCustomFareEditTextBaseFareCost.onFocusChangeListener = View.OnFocusChangeListener listener@{ v, hasFocus ->
      val text = (v as EditText).text.toString()
      viewModel.setBaseFareCost(text, hasFocus)
    }

    binding.fragmentEditCustomFareEditTextExtraFeesCost.onFocusChangeListener = View.OnFocusChangeListener listener@{ v, hasFocus ->
      val text = (v as EditText).text.toString()
      viewModel.setExtraFeesCost(text, hasFocus)
    }

    binding.fragmentEditCustomFareEditTextMinimumFareCost.onFocusChangeListener = View.OnFocusChangeListener listener@{ v, hasFocus ->
      val editText = v as EditText
      viewModel.setMinimumFareCost(editText.text.toString(), hasFocus)
    }

    binding.fragmentEditCustomFareEditTextDistanceCost.onFocusChangeListener = View.OnFocusChangeListener listener@{ v, hasFocus ->
      val editText = v as EditText
      viewModel.setDistanceCost(editText.text.toString(), hasFocus)
    }

    binding.fragmentEditCustomFareEditTextTimeCost.onFocusChangeListener = View.OnFocusChangeListener listener@{ v, hasFocus ->
      val editText = v as EditText
      viewModel.setTimeCost(editText.text.toString(), hasFocus)
    }

    binding.fragmentEditCustomFareEditTextTaxRate.onFocusChangeListener = View.OnFocusChangeListener listener@{ v, hasFocus ->
      val editText = v as EditText
      viewModel.setTaxRate(editText.text.toString(), hasFocus)
    }

    binding.fragmentEditCustomFareSwitchMetric.setOnCheckedChangeListener { _, isChecked ->
      viewModel.setMetricEnabled(isChecked)
    }

    // Runs in the fragment's lifecycleScope rather than the view's, so the call continues until
    // the fragment itself is destroyed.
    binding.fragmentEditCustomFareSwitchMinimumFare.setOnCheckedChangeListener { _, isChecked ->
      lifecycleScope.launch {
        viewModel.setMinimumFareEnabled(isChecked)
      }
    }

    // Opens fee management on the back stack; on return the fee list flow can emit again and
    // rebuild the rows.
    binding.fragmentEditCustomFareButtonAddCustomFee.setOnClickListener {
      NavigationUtils.replaceFragment(
        requireActivity().supportFragmentManager,
        R.id.activity_main_container,
        ManageFeesFragment(),
        addToBackStack = true,
      )
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Released here because the fragment can outlive its view while on the back stack.
    _binding = null
  }

  private fun setTextViewDistanceLabel(isMetric: Boolean) {
    binding.fragmentEditCustomFareTextViewDistanceLabel.text = if (isMetric) {
      getString(R.string.price_per_kilometer)
    } else {
      getString(R.string.price_per_mile)
    }
  }

  override fun onResume() {
    super.onResume()
    // The provider is added on every resume and removed on every pause, so the done item shows
    // only while this screen is in front.
    setUpMenu()
    FirebaseAnalytics.getInstance(requireContext()).logEvent(ANALYTICS_LOG_EDIT_CUSTOM_FARE_VIEW, null)
  }

  private fun setUpMenu() {
    menuProvider = object : MenuProvider {
      override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.fragment_edit_custom_fare_menu, menu)
      }

      override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
          R.id.fragment_edit_custom_fare_done -> {
            // Returns true so the done item is handled here and goes no further.
            saveFare()
            true
          }

          else -> {
            false
          }
        }
      }

      override fun onPrepareMenu(menu: Menu) {}
    }
    requireActivity().addMenuProvider(menuProvider)
  }

  override fun onPause() {
    super.onPause()
    // Relies on onResume having set menuProvider; the lateinit would throw if pause came first.
    requireActivity().removeMenuProvider(menuProvider)
  }

  /**
   * Both buttons clear the confirmation flag before repeating the back press, so that press
   * reaches hasFragmentsInBackStack as false; isAdded guards against the fragment already being
   * detached.
   */
  override fun onBackPressed() {
    AlertDialog.Builder(requireContext())
      .setTitle(R.string.save)
      .setMessage(R.string.edit_custom_fare_cancel_dialog)
      .setPositiveButton(R.string.save) { _, _ ->
        saveFare()
        mShouldShowConfirmationDialog = false
        if (isAdded) {
          requireActivity().onBackPressed()
        }
      }
      .setNegativeButton(R.string.cancel) { _, _ ->
        mShouldShowConfirmationDialog = false
        if (isAdded) {
          requireActivity().onBackPressed()
        }
      }
      .show()
  }

  override fun hasFragmentsInBackStack(): Boolean {
    // True until a dialog button or the GoBack effect clears it.
    return mShouldShowConfirmationDialog
  }

  private fun saveFare() {
    // Nothing is saved unless the fragment is resumed, which also keeps binding reads below inside
    // the view lifetime.
    if (!isResumed) {
      return
    }
    // A focused field has not yet sent its latest text, because that only happens when focus
    // leaves it, so each focused field is pushed here with hasFocus false, as if focus had moved
    // away.
    val baseFareCost = binding.fragmentEditCustomFareEditTextBaseFareCost
    if (baseFareCost.hasFocus()) {
      viewModel.setBaseFareCost(baseFareCost.text.toString(), false)
    }
    val extraFees = binding.fragmentEditCustomFareEditTextExtraFeesCost
    if (extraFees.hasFocus()) {
      viewModel.setExtraFeesCost(extraFees.text.toString(), false)
    }
    val minimumFare = binding.fragmentEditCustomFareEditTextMinimumFareCost
    if (minimumFare.hasFocus()) {
      viewModel.setMinimumFareCost(minimumFare.text.toString(), false)
    }
    val distanceCost = binding.fragmentEditCustomFareEditTextDistanceCost
    if (distanceCost.hasFocus()) {
      viewModel.setDistanceCost(distanceCost.text.toString(), false)
    }
    val timeCost = binding.fragmentEditCustomFareEditTextTimeCost
    if (timeCost.hasFocus()) {
      viewModel.setTimeCost(timeCost.text.toString(), false)
    }
    val taxRate = binding.fragmentEditCustomFareEditTextTaxRate
    if (taxRate.hasFocus()) {
      viewModel.setTaxRate(taxRate.text.toString(), false)
    }
    // The name field has no focus listener, so its text is only read at save time.
    viewModel.setDisplayName(binding.fragmentEditCustomFareEditTextFareName.text.toString())
    // Sends a snapshot of the checked fees; toggles made after this call do not reach this save.
    viewModel.saveFare(checkedFeeLineItemIdsToFeeLineItems.values.toList())
  }

  override fun isDisplayHomeAsUpEnabled(): Boolean {
    return true
  }

  private val mFrameFocus: FrameLayout
    get() = binding.fragmentEditCustomFareLinearLayoutFocus

  override fun clearBackStack() {
  }

  /**
   * Starts true on every new instance, so each visit to the screen asks before leaving.
   */
  private var mShouldShowConfirmationDialog = true

  companion object {
    private const val TAG = "edit_custom_fare_fragment_tag"
    private const val SELECTED_RIDE_SERVICE_KEY_ARGUMENT = "selected_ride_service_key"
    private const val FLEET_ID_KEY_ARGUMENT = "fleet_id"
    private const val ANALYTICS_LOG_EDIT_CUSTOM_FARE_VIEW = "edit_custom_fare_screen"

    /**
     * Builds a fragment for a new fare; fleetId may be null and is stored as given.
     */
    fun newInstance(fleetId: String?): EditCustomFareFragment {
      val args = Bundle()
      args.putString(FLEET_ID_KEY_ARGUMENT, fleetId)
      val fragment = EditCustomFareFragment()
      fragment.arguments = args
      return fragment
    }

    /**
     * Builds a fragment for editing the given fare, which the ViewModel factory reads back under
     * the same key.
     */
    fun newInstance(customFareId: Fare): EditCustomFareFragment {
      val args = Bundle()
      args.putParcelable(SELECTED_RIDE_SERVICE_KEY_ARGUMENT, customFareId)
      val fragment = EditCustomFareFragment()
      fragment.arguments = args
      return fragment
    }
  }
}
