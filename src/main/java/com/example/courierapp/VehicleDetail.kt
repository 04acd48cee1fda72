package com.example.courierapp

private fun vehicleDetail(kendaraan: String?, merek: String, tipe: String): String {
    // A null or empty kendaraan gives "-"; "A", "B", "C" give "A (B C)".
    return if (kendaraan.isNullOrEmpty()) "-" else "$kendaraan ($merek $tipe)"
}
