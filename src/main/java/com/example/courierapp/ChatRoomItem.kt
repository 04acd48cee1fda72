package com.example.courierapp

/**
 * One chat-list row; the name, last message and time may be null.
 */
data class ChatRoomItem(
    val chat_id: Int,
    val other_user_id: Int,
    val other_user_name: String?,
    val last_message: String?,
    val last_time: String?,
    val unread_count: Int
)
