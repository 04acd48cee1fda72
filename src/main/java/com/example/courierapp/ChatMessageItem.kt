package com.example.courierapp

/**
 * image is the stored file name of an attached picture, null for text only.
 */
data class ChatMessageItem(
    val id: Int,
    val chat_id: Int,
    val sender_id: Int,
    val sender_type: String,
    val message: String?,
    val image: String?,
    val created_at: String
)
