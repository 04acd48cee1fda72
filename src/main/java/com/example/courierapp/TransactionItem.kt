/*
 * Holds one wallet transaction: its type, amount, optional order link, description and timestamp.
 */
package com.example.courierapp

data class TransactionItem(
    val id: Int,
    val wallet_id: Int,
    val type: String,
    val amount: Double,
    val order_id: Int?,
    val order_type: String?,
    val description: String?,
    val created_at: String
)
