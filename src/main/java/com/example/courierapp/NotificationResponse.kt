/*
 * Wraps a notification list reply, where data may be null.
 */
package com.example.courierapp

data class NotificationResponse(
    val success: Boolean,
    val data: List<NotificationItem>?
)
