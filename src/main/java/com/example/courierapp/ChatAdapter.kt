/*
 * getItemViewType chooses 1 or 0 for each message. onCreateViewHolder then picks the layout, and
 * the ViewHolder looks up the ids of that same side, so the layout and the ids must match. The
 * adapter keeps the list it is given, and updateMessages replaces that list's contents in place.
 */
package com.example.courierapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The courier's own messages are right-hand bubbles, everyone else's left-hand ones.
 */
class ChatAdapter(
    private val messages: ArrayList<ChatMessageItem>,
    private val courierId: Int
) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    class ViewHolder(view: View, right: Boolean) : RecyclerView.ViewHolder(view) {
        val tvMessage: TextView = view.findViewById(if (right) R.id.tvMessageRight else R.id.tvMessageLeft)
        val tvTime: TextView = view.findViewById(if (right) R.id.tvTimeRight else R.id.tvTimeLeft)
    }

    override fun getItemViewType(position: Int): Int {
        val message = messages[position]
        // Both checks are needed: a customer message with sender_type "customer" and sender_id 1
        // is still drawn on the left when courierId is 1.
        return if (message.sender_type == "courier" && message.sender_id == courierId) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (viewType == 1) R.layout.item_chat_right else R.layout.item_chat_left
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return ViewHolder(view, viewType == 1)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val message = messages[position]
        // A null message becomes "", so an image-only message shows "[Gambar] ", which trim turns
        // into "[Gambar]".
        val text = message.message.orEmpty()
        // A picture is named in the bubble, with its caption if it has one.
        holder.tvMessage.text = if (message.image.isNullOrEmpty()) text else "[Gambar] $text".trim()
        // created_at is "yyyy-MM-dd HH:mm:ss"; the bubble shows HH:mm.
        holder.tvTime.text = message.created_at.substringAfter(" ").take(5)
    }

    override fun getItemCount() = messages.size

    fun updateMessages(newMessages: List<ChatMessageItem>) {
        messages.clear()
        messages.addAll(newMessages)
        // The whole list is replaced, so every row is redrawn.
        notifyDataSetChanged()
    }
}
