/*
 * Writes value into infoPlat via setInfoValue; private, so usable only in this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoPlat(value: String) {
    setInfoValue(infoPlat, value)
}
