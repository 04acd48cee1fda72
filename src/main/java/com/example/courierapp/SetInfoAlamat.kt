/*
 * Writes value into infoAlamat via setInfoValue; private, so usable only in this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoAlamat(value: String) {
    setInfoValue(infoAlamat, value)
}
