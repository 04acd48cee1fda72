/*
 * Holds an order-update result: success flag, message and optional pod_path.
 */
package com.example.courierapp

data class UpdateOrderResponse(
    val success: Boolean,
    val message: String,
    val pod_path: String?
)
