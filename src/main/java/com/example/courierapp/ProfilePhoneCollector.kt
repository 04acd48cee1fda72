/*
 * Writes each emitted phone value into the activity's infoPhone row.
 */
package com.example.courierapp

class ProfilePhoneCollector(private val activity: ProfileActivity) {
    suspend fun emit(value: String?) {
        activity.setInfoValue(activity.infoPhone, value)
    }
}
