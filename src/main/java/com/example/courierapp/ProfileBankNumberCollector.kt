/*
 * Writes each emitted bank number into the activity's infoBankNumber row.
 */
package com.example.courierapp

class ProfileBankNumberCollector(private val activity: ProfileActivity) {
    suspend fun emit(value: String?) {
        activity.setInfoValue(activity.infoBankNumber, value)
    }
}
