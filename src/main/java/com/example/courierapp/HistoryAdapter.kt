/*
 * Shows a fixed list of orders as history rows in a RecyclerView. Each row's holder looks up its
 * six text views once, and each bind fills them from the item at that position. Binding formats
 * the tariff as rupiah, colours the status and sends taps to the callback. The adapter keeps the
 * given list and never calls notify methods itself.
 */
package com.example.courierapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.NumberFormat
import java.util.Locale

class HistoryAdapter(
    private val items: List<OrderItem>,
    private val onClick: (OrderItem) -> Unit
) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCode: TextView = itemView.findViewById(R.id.tvHistoryCode)
        val tvCustomer: TextView = itemView.findViewById(R.id.tvHistoryCustomer)
        val tvItem: TextView = itemView.findViewById(R.id.tvHistoryItem)
        val tvStatus: TextView = itemView.findViewById(R.id.tvHistoryStatus)
        val tvDate: TextView = itemView.findViewById(R.id.tvHistoryDate)
        val tvTarif: TextView = itemView.findViewById(R.id.tvHistoryTarif)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself while keeping the
        // parent's layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return HistoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = items[position]
        
        // A null order_code falls back to the id, e.g. id 42 shows "ORD-42".
        holder.tvCode.text = item.order_code ?: "ORD-${item.id}"
        holder.tvCustomer.text = "Penerima: ${item.nama_penerima ?: "-"}"
        holder.tvItem.text = "Barang: ${item.item_barang ?: "-"}"
        
        // Show only the date part of created_at
        val dateStr = item.created_at?.split(" ")?.get(0) ?: "-"
        // A created_at with no space is shown whole.
        holder.tvDate.text = dateStr
        
        val formatRp = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
        // Inserts a space after the currency symbol where the id-ID format returns it directly
        // before the digits.
        holder.tvTarif.text = formatRp.format(item.tarif).replace("Rp", "Rp ")
        
        // For example, "ab_cd" becomes "AB CD".
        val statusStr = item.status.uppercase().replace("_", " ")
        holder.tvStatus.text = statusStr
        
        // Matches the raw status case-sensitively, so any other spelling or case shows in gray.
        val colorRes = when(item.status) {
            "selesai" -> android.R.color.holo_green_dark
            "dibatalkan", "ditolak" -> android.R.color.holo_red_dark
            else -> android.R.color.darker_gray
        }
        holder.tvStatus.setTextColor(ContextCompat.getColor(holder.itemView.context, colorRes))

        // The listener is set on every bind, so a recycled row reports its current item rather
        // than an earlier one.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
