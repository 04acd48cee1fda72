/*
 * Writes value into infoGender via setInfoValue; private, so usable only in this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoGender(value: String) {
    setInfoValue(infoGender, value)
}
