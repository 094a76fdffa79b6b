/*
 * Tells DiffUtil how two trip lists differ. Trips are the same item when their client_id matches,
 * and unchanged only when the trip, its selection state, and whether any selection exists all stay
 * equal.
 */
package midanix.ridemeter.history

import androidx.recyclerview.widget.DiffUtil

import midanix.ridemeter.models.Trip

class TripDiffCallback(private val oldTripList: List<Trip>,private val newTripList: List<Trip>, private val oldSelectedTrips: Set<Trip>, private val newSelectedTrips: Set<Trip>):DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldTripList.size
    }

    override fun getNewListSize(): Int {
        return newTripList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldTripList[oldItemPosition].client_id == newTripList[newItemPosition].client_id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldTrip = oldTripList[oldItemPosition]
        val newTrip = newTripList[newItemPosition]
        // The emptiness check rebinds every row when selection starts or ends; going from zero
        // selected to one changes all rows, not just the tapped one.
        return oldTrip == newTrip && oldSelectedTrips.contains(oldTrip) == newSelectedTrips.contains(newTrip) && oldSelectedTrips.isEmpty() == newSelectedTrips.isEmpty()
    }
}
