/*
 * Pairs a success flag and message with wallet data that may be null.
 */
package com.example.courierapp

data class WalletResponse(
    val success: Boolean,
    val message: String,
    val data: WalletData?
)
