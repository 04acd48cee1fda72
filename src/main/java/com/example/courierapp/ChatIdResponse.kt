package com.example.courierapp

/**
 * Reply with one chat id, which can be null.
 */
data class ChatIdResponse(val success: Boolean, val chat_id: Int?)
