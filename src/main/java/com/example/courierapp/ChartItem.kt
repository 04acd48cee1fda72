package com.example.courierapp

// One day of the income chart; date is yyyy-MM-dd.
data class ChartItem(val date: String, val amount: Double)
