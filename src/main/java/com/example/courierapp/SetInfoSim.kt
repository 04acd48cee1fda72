/*
 * Writes value into infoSim via setInfoValue; private, so usable only in this file.
 */
package com.example.courierapp

private fun ProfileActivity.setInfoSim(value: String) {
    setInfoValue(infoSim, value)
}
