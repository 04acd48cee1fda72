/*
 * Turns each TransactionItem into one list row. onCreateViewHolder inflates a row and keeps its
 * four views in a ViewHolder, and onBindViewHolder fills those views. The title comes from the
 * description, or else from type and order_type. The amount's sign and colour depend on type
 * alone, and the icon follows its own order of checks. The item list is fixed when the adapter is
 * built, so showing new data needs a new adapter.
 */
package com.example.courierapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.util.Locale

class TransactionAdapter(private val items: List<TransactionItem>) :
    RecyclerView.Adapter<TransactionAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once per inflated row, so a recycled row is bound without calling
     * findViewById again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivType: ImageView = view.findViewById(R.id.ivTransactionType)
        val tvTitle: TextView = view.findViewById(R.id.tvTransactionTitle)
        val tvDate: TextView = view.findViewById(R.id.tvTransactionDate)
        val tvAmount: TextView = view.findViewById(R.id.tvTransactionAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The timestamp string is shown exactly as received, with no parsing.
        holder.tvDate.text = item.created_at
        
        // Uses the Indonesian currency format and builds a new formatter on every bind.
        val formatter = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
        // Adds a space after "Rp" wherever the formatted text contains it, so "Rp10.000,00" would
        // become "Rp 10.000,00".
        val formattedAmount = formatter.format(item.amount).replace("Rp", "Rp ")

        // Tentukan Judul
        if (!item.description.isNullOrEmpty()) {
            holder.tvTitle.text = item.description
        } else {
            when (item.type) {
                "topup" -> {
                    // A topup tied to an order is shown as earnings, and order_type is matched
                    // ignoring case; a null or unknown order_type gets the generic earnings title.
                    if (item.order_id != null) {
                        val typeName = when (item.order_type?.lowercase()) {
                            "food" -> "Pendapatan antar Makanan"
                            "shop" -> "Pendapatan antar belanjaan"
                            "send" -> "Pendapatan antar pengiriman"
                            "ride" -> "Pendapatan antar penumpang motor"
                            "car" -> "Pendapatan antar penumpang mobil"
                            else -> "Pendapatan Pesanan"
                        }
                        holder.tvTitle.text = typeName
                    } else {
                        // A topup with no order_id is treated as a plain balance top-up.
                        holder.tvTitle.text = "Top Up Saldo"
                    }
                }
                "payment" -> holder.tvTitle.text = "Pembayaran / Potongan"
                "withdraw" -> holder.tvTitle.text = "Tarik Saldo"
                else -> holder.tvTitle.text = "Transaksi"
            }
        }

        // Tentukan Warna dan Tanda (+/-)
        // Secara logis:
        // topup = balance bertambah (hijau, +)
        // payment, withdraw = balance berkurang (merah, -)
        if (item.type == "topup") {
            holder.tvAmount.text = "+ $formattedAmount"
            // Text and colour are set in both branches, so a recycled row never keeps the previous
            // item's colour.
            holder.tvAmount.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.holo_green_dark))
        } else {
            // Every type other than topup, including unknown ones, gets a minus sign and red text.
            holder.tvAmount.text = "- $formattedAmount"
            holder.tvAmount.setTextColor(ContextCompat.getColor(holder.itemView.context, android.R.color.holo_red_dark))
        }

        // Tentukan Ikon
        val ivRes = when {
            // Checks run in order: withdraw, then payment, then any order_id by order_type. After
            // that comes a description containing "top up" in any case. So a topup with no
            // order_id and no such phrase falls through to ic_payments.
            item.type == "withdraw" -> R.drawable.ic_tarik_saldo
            item.type == "payment" -> R.drawable.ic_payments
            item.order_id != null -> {
                when (item.order_type?.lowercase()) {
                    "food" -> R.drawable.ic_menu_food
                    "shop" -> R.drawable.ic_menu_shop
                    "send" -> R.drawable.ic_menu_send
                    "ride" -> R.drawable.ic_menu_ride
                    "car" -> R.drawable.ic_menu_car
                    else -> R.drawable.ic_payments
                }
            }
            // A null description makes the chain null, and comparing with true turns that into
            // false.
            item.description?.lowercase()?.contains("top up") == true -> R.drawable.ic_topup
            else -> R.drawable.ic_payments
        }
        holder.ivType.setImageResource(ivRes)
    }

    override fun getItemCount(): Int = items.size
}
