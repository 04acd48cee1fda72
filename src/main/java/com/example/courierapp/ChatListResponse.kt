package com.example.courierapp

/**
 * data may be null, and callers must handle that as no chats.
 */
data class ChatListResponse(
    val success: Boolean,
    val data: List<ChatRoomItem>?
)
