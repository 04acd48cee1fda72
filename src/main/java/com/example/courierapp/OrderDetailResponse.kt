/*
 * Holds a success flag and one OrderItem, which may be absent.
 */
package com.example.courierapp

data class OrderDetailResponse(
    val success: Boolean,
    val data: OrderItem?
)
