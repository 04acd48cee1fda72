/*
 * Saves the response through sessionManager first, then passes its data to updateStatusTexts.
 */
package com.example.courierapp

internal suspend fun ProfileActivity.refreshProfileDataOnResponse(body: LoginResponse) {
    sessionManager.saveCourier(body)
    updateStatusTexts(body.data)
}
