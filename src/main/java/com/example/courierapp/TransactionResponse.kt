/*
 * Wraps a fetched transaction list; a null data counts as empty.
 */
package com.example.courierapp

data class TransactionResponse(
    val success: Boolean,
    val message: String,
    val data: List<TransactionItem>?
)
