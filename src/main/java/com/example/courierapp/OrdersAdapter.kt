/*
 * Shows a fixed list of orders in a RecyclerView by inflating item_order rows and filling each
 * with text from one order. A tap on a row hands that row's order to the caller's callback. The
 * list is never changed here, so getItemCount and onBindViewHolder always read the same entries.
 */
package com.example.courierapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.util.Locale

class OrdersAdapter(
    private val items: List<OrderItem>,
    private val onClick: (OrderItem) -> Unit
) : RecyclerView.Adapter<OrdersAdapter.OrderViewHolder>() {

    /**
     * Looks up the row's six TextViews once per inflated view, so binding only has to set text.
     */
    inner class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOrderCode: TextView = view.findViewById(R.id.tvOrderCode)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val tvPickup: TextView = view.findViewById(R.id.tvPickup)
        val tvDropoff: TextView = view.findViewById(R.id.tvDropoff)
        val tvItem: TextView = view.findViewById(R.id.tvItem)
        val tvTarif: TextView = view.findViewById(R.id.tvTarif)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item = items[position]

        // A null order_code falls back to the id, so id 42 shows "ORD-42".
        holder.tvOrderCode.text = item.order_code ?: "ORD-${item.id}"
        holder.tvPickup.text = item.pickup_address
        holder.tvDropoff.text = item.dropoff_address
        holder.tvItem.text = item.item_barang ?: "-"

        // Formats the fare as Indonesian currency, and the replace puts a space after each "Rp"
        // the formatter emits.
        val tarif = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
            .format(item.tarif)
            .replace("Rp", "Rp ")
        holder.tvTarif.text = tarif

        // For example, "in_transit" becomes "IN TRANSIT".
        holder.tvStatus.text = item.status.uppercase().replace("_", " ")

        // The listener is reset on every bind, so a recycled row reports the order it shows now.
        holder.itemView.setOnClickListener {
            onClick(item)
        }
    }

    override fun getItemCount(): Int = items.size
}
