/*
 * Shows the selectable currencies as a vertical list and passes taps on to the view model. The
 * binding and adapter exist only from view creation until onDestroyView, which clears both. The
 * view model, built with the shared CurrencyRepository, supplies the row models that replace the
 * adapter data on every emission. Clicks run the view model's currency handler in the fragment's
 * lifecycle scope.
 */
package midanix.ridemeter.select_currency

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.base_fragment.MeterBaseFragment
import midanix.ridemeter.databinding.RecyclerViewBinding
import midanix.ridemeter.simple_list.SimpleListAdapter

class SelectCurrencyFragment : MeterBaseFragment(), SimpleListAdapter.Delegate {
  private var _binding: RecyclerViewBinding? = null
  /**
   * Throws if read before onCreateView or after onDestroyView.
   */
  private val binding get() = _binding!!

  private val recyclerView get() = binding.recyclerView

  override fun isDisplayHomeAsUpEnabled() = true

  override fun getTagString(): String? = null

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    _binding = RecyclerViewBinding.inflate(inflater, container, false)
    return binding.root
  }

  /**
   * The factory runs lazily on first access, so requireActivity is called only once the fragment
   * is attached.
   */
  private val viewModel: SelectCurrencyViewModel by viewModels {
    SelectCurrencyViewModel.Factory(requireActivity().application, CurrencyRepository.getInstance(requireActivity().application))
  }

  private var adapter: SimpleListAdapter? = null

  override fun getToolBarTitle(): String {
    return getString(R.string.select_currency)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    adapter = SimpleListAdapter(this)
    recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    recyclerView.adapter = adapter

    // Each emitted list replaces the adapter data wholesale. Collection is tied to the view
    // lifecycle, so it stops at onDestroyView and restarts when the view is recreated.
    viewModel.simpleListViewModels.onEach {
      adapter?.swapData(it)
      adapter?.notifyDataSetChanged()
    }.launchIn(viewLifecycleOwner.lifecycleScope)
  }

  override fun onResume() {
    super.onResume()
    FirebaseAnalytics.getInstance(requireContext()).logEvent("select_currency_screen", null)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
    // Released with the view so the adapter from the destroyed view is not kept.
    adapter = null
  }

  override fun onListItemClicked(position: Int) {
    // This uses the fragment's scope, not the view's, so the handler is not cancelled when only
    // the view is destroyed.
    lifecycleScope.launch {
      viewModel.onCurrencyClicked(position)
    }
  }
}
