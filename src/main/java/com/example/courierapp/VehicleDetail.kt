package com.example.courierapp

private fun vehicleDetail(k: String?, m: String, t: String): String {
    // A null or empty k gives "-"; k="A", m="B", t="C" gives "A (B C)".
    return if (k.isNullOrEmpty()) "-" else "$k ($m $t)"
}
