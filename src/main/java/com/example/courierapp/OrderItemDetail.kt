/*
 * Holds one order item's name, quantity and price as read-only values, compared by value.
 */
package com.example.courierapp

data class OrderItemDetail(
    val name: String,
    val qty: Int,
    val price: Double
)
