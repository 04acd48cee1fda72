/*
 * Writes value into infoBirthDate via setInfoValue; private, so usable only in this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoBirthDate(value: String) {
    setInfoValue(infoBirthDate, value)
}
