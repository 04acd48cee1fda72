/*
 * Writes value into infoSimExpired via setInfoValue; private, so usable only in this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoSimExpired(value: String) {
    setInfoValue(infoSimExpired, value)
}
