package com.example.courierapp

/**
 * token may be missing; saveCourierPreferences then keeps the token stored earlier.
 */
data class LoginResponse(
    val success: Boolean,
    val message: String,
    val token: String?,
    val data: DriverDataLogin
)
