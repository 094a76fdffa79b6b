/*
 * Shows SimpleListViewModel rows as text with an optional trailing icon and reports taps by
 * position. swapData sets the list that getItemCount and onBindViewHolder read. Each bound row
 * passes its clicks to the Delegate.
 */
package midanix.ridemeter.simple_list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import midanix.ridemeter.R
import midanix.ridemeter.utils.UiUtils

class SimpleListAdapter(private val mDelegate: Delegate) : RecyclerView.Adapter<SimpleListAdapter.ViewHolder>() {
    private var mSimpleListViewModels: List<SimpleListViewModel> = ArrayList()
    /**
     * Keeps the passed list itself, not a copy.
     */
    fun swapData(simpleListViewModels: List<SimpleListViewModel>) {
        mSimpleListViewModels = simpleListViewModels
    }

    /**
     * Receives the adapter position of the tapped row.
     */
    interface Delegate {
        fun onListItemClicked(position: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textTripType: TextView = itemView.findViewById<View>(R.id.simple_list_text_view) as TextView

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.simple_list_text_view, parent, false)
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val simpleListViewModel = mSimpleListViewModels[position]
        val context = holder.itemView.context
        val drawable = UiUtils.getDrawable(context, simpleListViewModel.drawableRes, simpleListViewModel.colorAttrRes)
        holder.textTripType.text = simpleListViewModel.text
        // The icon sits in the end slot; setting null when hidden clears a check left on a
        // recycled holder.
        holder.textTripType.setCompoundDrawablesWithIntrinsicBounds(null,null, if (simpleListViewModel.isShowIcon) drawable else null, null)
        holder.itemView.setOnClickListener {
            // adapterPosition is read at click time rather than captured at bind, so it follows
            // moves made after binding.
            mDelegate.onListItemClicked(holder.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return mSimpleListViewModels.size
    }

}
