/*
 * Success flag and message returned by many write endpoints.
 */
package com.example.courierapp

data class BasicResponse(val success: Boolean, val message: String)
