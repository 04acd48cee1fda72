package com.example.courierapp

/**
 * data may be null, and callers must handle that as no messages.
 */
data class ChatMessagesResponse(
    val success: Boolean,
    val data: List<ChatMessageItem>?
)
