package com.example.courierapp

// Models for Statistics
data class StatsData(
    val total_orders: Int = 0,
    val total_income: Double = 0.0,
    val total_orders_today: Int = 0,
    val income_today: Double = 0.0,
    val income_month: Double = 0.0,
    val chart_data: List<ChartItem>? = null
)
