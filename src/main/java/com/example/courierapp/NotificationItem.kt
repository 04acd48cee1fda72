/*
 * Holds one notification record, with a mutable is_read that changes once a read is confirmed.
 */
package com.example.courierapp

data class NotificationItem(
    val id: Int,
    val title: String,
    val message: String,
    val type: String,
    var is_read: Int,       // 0 = belum dibaca, 1 = sudah dibaca
    val created_at: String
)
