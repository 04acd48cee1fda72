/*
 * Handles the reply to a password-change request. A successful body with success set shows a toast
 * and closes the dialog. A body with success unset opens an alert with the server's message. Any
 * other reply shows a short error toast.
 */
package com.example.courierapp

import android.app.AlertDialog
import android.widget.Toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PasswordChangeCallback(
    private val activity: ProfileActivity,
    private val dialog: AlertDialog
) : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        val res = response.body()
        // Non-2xx responses and empty bodies show a failure, and the dialog stays open.
        if (response.isSuccessful && res != null) {
            if (res.success) {
                Toast.makeText(activity, "Sukses: ${res.message}", Toast.LENGTH_LONG).show()
                dialog.dismiss()
            } else {
                // A refusal from the server gets its own alert on top, so the password dialog
                // stays open for another try.
                AlertDialog.Builder(activity)
                    .setTitle("Gagal Mengubah Kata Sandi")
                    .setMessage(res.message)
                    .setPositiveButton("OK", null)
                    .show()
            }
        } else Toast.makeText(activity, "Gagal mengubah kata sandi", Toast.LENGTH_SHORT).show()
    }

    /**
     * Transport failures only toast, and the dialog stays open.
     */
    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        Toast.makeText(activity, "Kesalahan jaringan", Toast.LENGTH_SHORT).show()
    }
}
