/*
 * Adapts a fixed list of payment method rows and section header rows for a RecyclerView.
 * getItemViewType maps each item's class to one of two view type ints, and onCreateViewHolder
 * inflates the matching binding for that int. onBindViewHolder then hands the item to its holder
 * through a cast that relies on that pairing. Taps reach onItemClick through a listener attached
 * when a payment method holder is created, and only payment method rows invoke the callback.
 */
package com.app.paymentmethods

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.app.databinding.ItemPaymentMethodBinding
import com.app.databinding.ItemPaymentMethodSectionHeaderBinding
import com.stripe.stripeterminal.external.models.PaymentMethodType

internal class PaymentMethodAdapter(
    private val items: List<PaymentMethodListItem>,
    private val onPaymentMethodClick: (PaymentMethodType) -> Unit
) : RecyclerView.Adapter<ItemViewHolderBase>() {

    companion object {
        private const val ITEM_TYPE_PAYMENT_METHOD_CUSTOMER = 0
        private const val ITEM_TYPE_SECTION_HEADER = 1
    }

    override fun getItemCount(): Int = items.size

    /**
     * The when has no else branch, so a new item type needs its own view type here and a matching
     * case in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is PaymentMethodItem -> {
                return ITEM_TYPE_PAYMENT_METHOD_CUSTOMER
            }

            is PaymentMethodSectionHeaderItem -> {
                return ITEM_TYPE_SECTION_HEADER
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolderBase {
        return when (viewType) {
            ITEM_TYPE_PAYMENT_METHOD_CUSTOMER -> {
                return PaymentMethodViewHolder(
                    binding = ItemPaymentMethodBinding.inflate(
                        /* inflater = */
                        LayoutInflater.from(
                            parent.context
                        ),
                        /* parent = */
                        parent,
                        /* attachToParent = */
                        false
                    )
                ).apply {
                    // The listener is set once per holder and reads bindingAdapterPosition at tap
                    // time, so a recycled holder reports the row it currently shows.
                    itemView.setOnClickListener {
                        onItemClick(this.bindingAdapterPosition)
                    }
                }
            }

            ITEM_TYPE_SECTION_HEADER -> {
                return SectionHeaderViewHolder(
                    binding = ItemPaymentMethodSectionHeaderBinding.inflate(
                        /* inflater = */
                        LayoutInflater.from(
                            parent.context
                        ),
                        /* parent = */
                        parent,
                        /* attachToParent = */
                        false
                    )
                )
            }

            else -> {
                // Reached only for a view type int other than the two constants, and it throws
                // IllegalStateException.
                error("Invalid view type: $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolderBase, position: Int) {
        // The casts assume the holder type matches the item at that position, as getItemViewType
        // arranged; a mismatch throws ClassCastException.
        when (holder) {
            is SectionHeaderViewHolder -> {
                holder.bind(
                    item = items[position] as PaymentMethodSectionHeaderItem
                )
            }

            is PaymentMethodViewHolder -> {
                holder.bind(
                    item = items[position] as PaymentMethodItem
                )
            }
        }
    }

    fun onItemClick(position: Int) {
        // NO_POSITION comes back while the row has no adapter position, such as during removal.
        // The size check guards the index, and a tap on a header row fails the safe cast and does
        // nothing.
        if (
            position != RecyclerView.NO_POSITION &&
            position < items.size
        ) {
            (items[position] as? PaymentMethodItem)?.let {
                onPaymentMethodClick(it.paymentMethodType())
            }
        }
    }
}
