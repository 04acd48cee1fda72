/*
 * Writes the detail text into infoKendaraan via setInfoValue; private to this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoKendaraan(detail: String) {
    setInfoValue(infoKendaraan, detail)
}
