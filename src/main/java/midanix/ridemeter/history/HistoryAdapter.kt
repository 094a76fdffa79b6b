/*
 * Backs a RecyclerView list of trips, with an optional spinner row after the trips while more data
 * loads. setData diffs the old and new trip list and selection set, swaps them in, then dispatches
 * the changes, while setIsLoading inserts or removes the spinner row at index history.size.
 * Binding a trip row fills in its date and duration, and a main-thread coroutine writes the fare
 * and cost line. Any selected trip puts every row into selection mode with checkboxes shown. Taps
 * and long presses go to the Delegate, and a tap during selection is reported as a long click.
 */
package midanix.ridemeter.history

import android.app.Application
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import midanix.ridemeter.R
import midanix.ridemeter.databinding.HistoryListItemBinding
import midanix.ridemeter.databinding.LoadingListItemBinding
import midanix.ridemeter.fees.CurrencyAmountUntilUtil
import midanix.ridemeter.models.Trip
import midanix.ridemeter.preferences.DataStoreRepository
import midanix.ridemeter.utils.CostUtils
import midanix.ridemeter.common.util.Utils

/**
 * currencyCode is used only to convert a receipt's stored unit amount to a double.
 */
class HistoryAdapter(private val currencyCode: String, private val delegate: Delegate) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolder(val binding: HistoryListItemBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Cost-text coroutine for the trip last bound to this holder; cancelling it on rebind
         * keeps a recycled row from showing another trip's cost.
         */
        var infoJob: Job? = null
    }

    class LoadingViewHolder(private val binding: LoadingListItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val progressIndicator: CircularProgressIndicator = itemView.findViewById(R.id.loading_list_item)
    }

    /**
     * When true, itemCount includes one extra row after the trips.
     */
    private var isLoading: Boolean = false

    private var history: List<Trip> = mutableListOf()
    /**
     * A non-empty set switches every row into selection mode.
     */
    private var selectedTrips: Set<Trip> = mutableSetOf()

    init {
        // Ids come from getItemId: the client_id hash for trips, or a fixed value for the spinner
        // row.
        setHasStableIds(true)
    }

    // 0 is the trailing loading row, 1 is a trip row
    override fun getItemViewType(position: Int): Int =
        when {
            // Only the last position is the spinner, and only while loading; for example, 5 trips
            // while loading give itemCount 6, and position 5 is type 0.
            isLoading && position == itemCount - 1 -> 0
            else -> 1
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            0 -> LoadingViewHolder(LoadingListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            1 -> ViewHolder(HistoryListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            else -> throw IllegalStateException("Can't handle this state $viewType")
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadingViewHolder) {
            holder.progressIndicator.animate()
            holder.progressIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
            return
        }

        if (holder !is ViewHolder) {
            return
        }

        val context = holder.itemView.context

        // The position indexes history directly because the spinner row, when present, is always
        // last.
        val trip = history[position]
        val inSelectionMode = selectedTrips.isNotEmpty()
        val isSelected = selectedTrips.contains(trip)

        holder.binding.historyListItemCheckBox.visibility = if (inSelectionMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        holder.infoJob?.cancel()
        // The scope is tied to no lifecycle, so only the cancel above stops an outdated job.
        holder.infoJob = CoroutineScope(Dispatchers.Main).launch {
            val minimumFareEnabled =
                DataStoreRepository.getInstance(context.applicationContext as Application).getMinimumFareEnabled()
            // A receipt total, when present, is used instead of recomputing the cost; the
            // minimum-fare setting only affects the CostUtils.getCost fallback.
            val cost = trip.receipt_info?.total?.unitAmount?.let {
                CurrencyAmountUntilUtil.convertToDouble(
                    currencyCode,
                    it
                )
            }
                ?: CostUtils.getCost(trip, minimumFareEnabled).totalCost

            val costText = Utils.formatCurrency(cost, context)
            holder.binding.historyListItemInfo.text = "${trip.fareInfo?.displayName} - $costText"
        }
        holder.binding.historyListItemCheckBox.isChecked = isSelected
        val elapsedSeconds = CostUtils.getSeconds(trip.startDate, trip.endDate)
        // startDate is in epoch seconds and is shown in the device time zone with the medium
        // localized style.
        val dateString = LocalDateTime
            .ofInstant(Instant.ofEpochSecond(trip.startDate), ZoneId.systemDefault())
            .format(dateFormatter)
        holder.binding.historyListItemDate.text = dateString
        holder.binding.historyListItemTripDuration.text = Utils.formatSeconds(elapsedSeconds)

        holder.binding.historyListItemPayButton.apply {
            // Branch order matters: selection mode hides the button even for paid trips, and a
            // paid trip shows the paid icon even if it has a checkout URL.
            when {
                inSelectionMode -> {
                    visibility = View.GONE
                }

                trip.is_paid -> {
                    visibility = View.VISIBLE
                    setImageResource(R.drawable.baseline_price_check_24)
                    // Clears any QR listener left by a trip previously bound to this recycled
                    // view.
                    setOnClickListener(null)

                    TypedValue().also { typedValue ->
                        val theme = context.theme
                        theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
                        // resolveAttribute writes the resolved theme color into typedValue.data,
                        // which becomes the tint.
                        setColorFilter(typedValue.data)
                    }
                }

                trip.stripe_account_checkout_sessions?.stripe_checkout_url != null -> {
                    visibility = View.VISIBLE
                    TypedValue().also { typedValue ->
                        val theme = context.theme
                        theme.resolveAttribute(R.attr.colorOnSurface, typedValue, true)
                        setColorFilter(typedValue.data)
                    }
                    setImageResource(R.drawable.baseline_qr_code_scanner_24)
                    setOnClickListener {
                        delegate.onQRCodeClicked(trip)
                    }
                }

                else -> {
                    // With no paid state and no checkout link, there is nothing to act on.
                    visibility = View.GONE
                }
            }
        }

        holder.itemView.setOnClickListener {
            groupAwareClick(trip)
        }
        holder.binding.root.isSelected = isSelected
        holder.itemView.setOnLongClickListener {
            groupAwareLongClick(trip)
            // Returning true consumes the long press.
            true
        }
    }

    override fun getItemCount(): Int = history.size + if (isLoading) 1 else 0

    override fun getItemId(position: Int): Long =
        when (getItemViewType(position)) {
            // A fixed id, so the spinner row keeps the same id across loads.
            0 -> Long.MAX_VALUE.hashCode().toLong()
            // Ids follow client_id, so a trip keeps its id when the list changes order.
            1 -> history[position].client_id.hashCode().toLong()
            else -> throw IllegalStateException("Can't handle this state ${getItemViewType(position)}")
        }

    interface Delegate {
        fun onHistoryItemClicked(trip: Trip)
        fun onHistoryItemLongClicked(trip: Trip)
        fun onQRCodeClicked(trip: Trip)
    }

    private fun groupAwareClick(trip: Trip) {
        // While selecting, a plain tap is forwarded the same way as a long press.
        if (selectedTrips.isNotEmpty()) {
            delegate.onHistoryItemLongClicked(trip)
        } else {
            delegate.onHistoryItemClicked(trip)
        }
    }

    private fun groupAwareLongClick(trip: Trip) {
        delegate.onHistoryItemLongClicked(trip)
    }

    fun setData(newList: List<Trip>, newSelectedTrips: Set<Trip>) {
        val diff =
            DiffUtil.calculateDiff(TripDiffCallback(history, newList, selectedTrips, newSelectedTrips))
        // Fields are replaced after diffing but before dispatch, so rows rebound during dispatch
        // read the new data.
        history = newList
        selectedTrips = newSelectedTrips
        diff.dispatchUpdatesTo(this)
    }

    fun setIsLoading(isLoading: Boolean) {
        val wasLoading = this.isLoading
        this.isLoading = isLoading
        // Only transitions notify, so setting the same value twice does nothing; the spinner sits
        // at index history.size, one past the last trip.
        if (wasLoading && !isLoading) {
            notifyItemRemoved(history.size)
        } else if (!wasLoading && isLoading) {
            notifyItemInserted(history.size)
        }
    }

    companion object {
        /**
         * Shared by every adapter instance, since DateTimeFormatter is immutable.
         */
        private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
    }
}
