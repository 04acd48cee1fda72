/*
 * Reads the courier's bank name, account number and account holder name, each as the first value
 * of its session flow, and writes them into the three given fields in that order, using an empty
 * string whenever a flow yields nothing.
 */
package com.example.courierapp

import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.flow.firstOrNull

// Prefills the bank edit dialog with the courier's stored bank details.
suspend fun fillEditBankFields(
    edtBank: TextInputEditText,
    activity: ProfileActivity,
    edtNumber: TextInputEditText,
    edtOwner: TextInputEditText
) {
    val bankName = activity.sessionManager.courierBankName.firstOrNull()
    edtBank.setText(bankName ?: "")
    val accNumber = activity.sessionManager.courierAccNumber.firstOrNull()
    edtNumber.setText(accNumber ?: "")
    val accName = activity.sessionManager.courierAccName.firstOrNull()
    edtOwner.setText(accName ?: "")
}
