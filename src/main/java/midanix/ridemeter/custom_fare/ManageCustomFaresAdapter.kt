/*
 * Shows a list of custom fares, each row with a checkbox that appears only while at least one fare
 * is selected. The owner pushes both the fare list and the current selection through setData. The
 * adapter diffs the old and new state and animates only the rows that changed. Row taps go back to
 * the Delegate and do not change the adapter's own state.
 */
package midanix.ridemeter.custom_fare

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import midanix.ridemeter.databinding.SimpleListTextViewWithCheckBinding
import midanix.ridemeter.models.Fare

/**
 * Keeps no selection logic of its own: the selected set comes in through setData, and clicks are
 * only reported to the delegate.
 */
class ManageCustomFaresAdapter(
    private val delegate: Delegate
) : RecyclerView.Adapter<ManageCustomFaresAdapter.ViewHolder>() {
    private var customFares: List<Fare> = emptyList()
    /**
     * An empty set means normal mode; any member switches every row into multi-select mode.
     */
    private var selectedFares: Set<Fare> = emptySet()

    interface Delegate {
        fun onCustomFareClicked(selectedFare: Fare)
        fun onCustomFareLongClicked(fare: Fare)
    }

    inner class ViewHolder(val binding: SimpleListTextViewWithCheckBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            SimpleListTextViewWithCheckBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val fare = customFares[position]

        // Worked out per bind, so when the set goes from empty to non-empty every visible row has
        // to be rebound to show its checkbox.
        val isMultiSelecting = selectedFares.isNotEmpty()
        val isSelected = selectedFares.contains(fare)

        if (isMultiSelecting) {
            holder.binding.simpleListWithCheckCheckBox.visibility = View.VISIBLE
        } else {
            holder.binding.simpleListWithCheckCheckBox.visibility = View.GONE
        }
        holder.binding.simpleListWithCheckCheckBox.isChecked = isSelected

        holder.binding.simpleListWithCheckTextView.text = fare.displayName
        // Reads selectedFares when the tap happens, not when the row was bound, so while
        // selecting, a short tap is reported as a long click.
        holder.binding.root.setOnClickListener {
            if (selectedFares.isNotEmpty()) {
                delegate.onCustomFareLongClicked(fare)
            } else {
                delegate.onCustomFareClicked(fare)
            }
        }
        holder.binding.root.isSelected = isSelected
        holder.binding.root.setOnLongClickListener {
            delegate.onCustomFareLongClicked(fare)
            // Returning true consumes the long press, so it does not also fire the click listener.
            true
        }
    }

    override fun getItemCount(): Int = customFares.size

    fun setData(newList: List<Fare>, newSelectedFares: Set<Fare>) {
        // The callback has to be built before the fields are replaced so it captures the old list
        // and old selection alongside the new ones.
        val diffCallback = FareDiffCallback(customFares, newList, selectedFares, newSelectedFares)

        this.customFares = newList
        this.selectedFares = newSelectedFares
        // The fields are already updated here, so the adapter answers with the new data while the
        // diff result is dispatched.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)
    }
}
