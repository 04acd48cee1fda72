/*
 * Shows the courier status in upper case, in green when it is active and in red otherwise.
 */
package com.example.courierapp

import android.graphics.Color

class ProfileStatusCollector(private val activity: ProfileActivity) {
    suspend fun emit(status: String?) {
        // A null status displays INACTIVE. "Active" displays ACTIVE but is red, because the color
        // check is case-sensitive.
        val textToDisplay = status?.uppercase() ?: "INACTIVE"
        activity.tvProfileStatus.text = textToDisplay

        val colorAktif = Color.parseColor("#4CAF50") // Green
        val colorInaktif = Color.parseColor("#DA1312") // Red

        // Only the exact lowercase "active" status counts as active
        activity.tvProfileStatus.setTextColor(
            if (status == "active") colorAktif else colorInaktif
        )
    }
}
