/*
 * Writes each emitted bank name into the activity's infoBankName row.
 */
package com.example.courierapp

class ProfileBankNameCollector(private val activity: ProfileActivity) {
    suspend fun emit(value: String?) {
        activity.setInfoValue(activity.infoBankName, value)
    }
}
