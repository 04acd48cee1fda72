/*
 * Holds an orders reply: a success flag and a list that may be null.
 */
package com.example.courierapp

data class OrdersResponse(
    val success: Boolean,
    val data: List<OrderItem>?
)
