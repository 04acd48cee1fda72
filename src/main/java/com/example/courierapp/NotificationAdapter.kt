/*
 * Shows notification records in a RecyclerView and marks unread ones as read on the server when
 * they are tapped. onBindViewHolder fills each row, picks an icon from the lowercased type and
 * shows the unread dot while is_read is 0. A tap starts markAsRead for an unread item and calls
 * onItemClick at once. When the server confirms, the item itself is changed and its row is
 * rebound, which hides the dot.
 */
package com.example.courierapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationAdapter(
    private var items: List<NotificationItem>,
    private val onItemClick: (NotificationItem) -> Unit
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        
        holder.tvTitle.text   = item.title
        holder.tvMessage.text = item.message
        holder.tvDate.text    = item.created_at

        // Set icon berdasarkan tipe notifikasi
        val iconRes = when (item.type.lowercase()) {
            "order"  -> R.drawable.ic_orders
            "ride"   -> R.drawable.ic_menu_ride
            "car"    -> R.drawable.ic_menu_car
            "food"   -> R.drawable.ic_menu_food
            "shop"   -> R.drawable.ic_menu_shop
            "send"   -> R.drawable.ic_menu_send
            "info"   -> R.drawable.ic_news
            "system" -> R.drawable.ic_system
            else     -> R.drawable.ic_news
        }
        // The icon comes from the lowercased type, so "Food" and "food" look the same, and "info"
        // shares ic_news with every unlisted type.
        holder.ivIcon.setImageResource(iconRes)

        // Indikator baca/belum baca
        holder.unreadDot.visibility = if (item.is_read == 0) View.VISIBLE else View.GONE

        // The listener is set on each bind, so it captures the item now bound here, and
        // onItemClick does not wait for the server reply.
        holder.itemView.setOnClickListener {
            if (item.is_read == 0) {
                markAsRead(item, holder)
            }
            onItemClick(item)
        }
    }

    private fun markAsRead(item: NotificationItem, holder: ViewHolder) {
        val ctx = holder.itemView.context
        // This request is asynchronous. On failure or an unconfirmed reply nothing changes, so the
        // dot stays and a later tap tries again.
        ApiClient.getInstance(ctx).markNotificationRead(item.id)
            .enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        // The item is changed in place, which is why is_read is a var.
                        item.is_read = 1
                        // The holder may show another item by now, so the item's row is rebound.
                        notifyItemChanged(items.indexOf(item))
                    }
                }
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
            })
    }

    override fun getItemCount() = items.size

    /**
     * Views are looked up once per holder and reused on each bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon:    ImageView = view.findViewById(R.id.ivNotifIcon)
        val tvTitle:   TextView  = view.findViewById(R.id.tvNotifTitle)
        val tvMessage: TextView  = view.findViewById(R.id.tvNotifMessage)
        val tvDate:    TextView  = view.findViewById(R.id.tvNotifDate)
        val unreadDot: View      = view.findViewById(R.id.viewUnreadDot)
    }
}
