package com.example.courierapp

private fun ProfileActivity.setProfileName(s: String?) {
    // A null name falls back to "Courier"; uppercase() is locale-independent, so "ana" becomes
    // "ANA".
    val NAMA = (s ?: "Courier").uppercase()
    tvProfileName.text = NAMA
}
