/*
 * Sends the session courier's old and new password and hands the reply to PasswordChangeCallback.
 */
package com.example.courierapp

import android.app.AlertDialog

class PasswordChangeCoroutine(
    private val activity: ProfileActivity,
    private val old: String,
    private val newPass: String,
    private val dialog: AlertDialog
) {
    suspend fun execute() {
        val id = activity.sessionManager.getCourierId()
        // With no stored courier id, nothing is sent. Otherwise enqueue returns at once and the
        // result arrives later.
        if (id != null) {
            ApiClient.getInstance(activity).updatePassword(id, old, newPass)
                .enqueue(PasswordChangeCallback(activity, dialog))
        }
    }
}
