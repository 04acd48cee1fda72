/*
 * Immutable record of one wallet: its id, holder type, holder id and balance.
 */
package com.example.courierapp

data class WalletData(
    val id: Int,
    val user_type: String,
    val holder_id: Int,
    val balance: Double
)
