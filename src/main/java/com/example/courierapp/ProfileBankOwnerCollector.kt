/*
 * Writes each emitted bank owner into the activity's infoBankOwner row.
 */
package com.example.courierapp

class ProfileBankOwnerCollector(private val activity: ProfileActivity) {
    suspend fun emit(value: String?) {
        activity.setInfoValue(activity.infoBankOwner, value)
    }
}
