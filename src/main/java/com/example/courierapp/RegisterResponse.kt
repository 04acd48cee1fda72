/*
 * Holds the registration reply: a success flag and the server's message.
 */
package com.example.courierapp

data class RegisterResponse(val success: Boolean, val message: String)
