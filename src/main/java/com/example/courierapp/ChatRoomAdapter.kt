/*
 * Each ChatRoomItem is bound to one row of the chat list, and a tapped row passes its item to
 * onClick. The adapter only reads items and has no method to change them. Missing names, messages
 * and times get fallback text instead of showing null.
 */
package com.example.courierapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChatRoomAdapter(
    private val items: List<ChatRoomItem>,
    private val onClick: (ChatRoomItem) -> Unit
) : RecyclerView.Adapter<ChatRoomAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvUserName: TextView = view.findViewById(R.id.tvUserName)
        val tvLastMessage: TextView = view.findViewById(R.id.tvLastMessage)
        val tvChatTime: TextView = view.findViewById(R.id.tvChatTime)
        val tvUnreadCount: TextView = view.findViewById(R.id.tvUnreadCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_room, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // A null name shows as "Pelanggan" and a null last message as "-".
        holder.tvUserName.text = item.other_user_name ?: "Pelanggan"
        holder.tvLastMessage.text = item.last_message ?: "-"
        // last_time is "yyyy-MM-dd HH:mm:ss"; the list shows HH:mm.
        holder.tvChatTime.text = item.last_time?.substringAfter(" ")?.take(5) ?: ""
        holder.tvUnreadCount.text = item.unread_count.toString()
        // The count is set even when hidden, and a count of zero or less hides the badge.
        holder.tvUnreadCount.visibility = if (item.unread_count > 0) View.VISIBLE else View.GONE
        // Setting the listener on every bind makes a recycled row report its current item.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
