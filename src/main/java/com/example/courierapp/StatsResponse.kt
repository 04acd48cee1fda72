/*
 * Response envelope for statistics, where message and data may both be null.
 */
package com.example.courierapp

data class StatsResponse(
    val success: Boolean,
    val message: String?,
    val data: StatsData?
)
