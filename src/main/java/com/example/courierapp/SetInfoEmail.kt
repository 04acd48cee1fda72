/*
 * Writes value into infoEmail via setInfoValue; private, so usable only in this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoEmail(value: String) {
    setInfoValue(infoEmail, value)
}
