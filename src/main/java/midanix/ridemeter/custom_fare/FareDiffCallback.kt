/*
 * Tells RecyclerView's DiffUtil how two fare lists and their selection sets differ. Rows are
 * matched by fare id, and a matched row is redrawn when the fare itself, its selected state, or
 * whether any fare is selected at all changes.
 */
package midanix.ridemeter.custom_fare

import androidx.recyclerview.widget.DiffUtil
import midanix.ridemeter.models.Fare

class FareDiffCallback (
    private val oldFareList: List<Fare>,
    private val newFareList: List<Fare>,
    private val oldSelectedFares: Set<Fare>,
    private val newSelectedFares: Set<Fare>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldFareList.size
    }

    override fun getNewListSize(): Int {
        return newFareList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldFareList[oldItemPosition].id == newFareList[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldFare = oldFareList[oldItemPosition]
        val newFare = newFareList[newItemPosition]
        val oldIsSelected = oldSelectedFares.contains(oldFare)
        val newIsSelected = newSelectedFares.contains(newFare)
        // Comparing the emptiness of the whole sets makes every row count as changed when the
        // selection goes from none to some or back, so selecting the first fare rebinds all rows,
        // not just that one.
        val oldIsEmpty = oldSelectedFares.isEmpty()
        val newIsEmpty = newSelectedFares.isEmpty()
        return oldFare == newFare && oldIsSelected == newIsSelected && oldIsEmpty == newIsEmpty
    }
}
