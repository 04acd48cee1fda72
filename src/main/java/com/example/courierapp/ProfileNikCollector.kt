/*
 * Writes each emitted Nik value into the activity's infoNik row.
 */
package com.example.courierapp

class ProfileNikCollector(private val activity: ProfileActivity) {
    suspend fun emit(value: String?) {
        activity.setInfoValue(activity.infoNik, value)
    }
}
