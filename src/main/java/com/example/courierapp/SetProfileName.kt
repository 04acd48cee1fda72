/*
 * Shows the courier name upper-cased in tvProfileName, with a fallback for null.
 */
package com.example.courierapp

private fun ProfileActivity.setProfileName(name: String?) {
    // Null shows "COURIER"; "budi" shows "BUDI"; an empty name stays empty.
    tvProfileName.text = (name ?: "Courier").uppercase()
}
