/*
 * Copies a login result into a mutable preferences object, replacing null optional profile fields
 * with defaults so later reads through flows such as CourierAddressFlow get strings rather than
 * null. The function only mutates the prefs it is given and does not persist them itself.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.MutablePreferences

// Writes the logged-in courier's profile into the session preferences and marks the session active
internal suspend fun saveCourierPreferences(
    prefs: MutablePreferences,
    courier: DriverDataLogin,
    loginData: LoginResponse
) {
    prefs[SessionManager.COURIER_ID] = courier.id
    prefs[SessionManager.COURIER_NAME] = courier.name
    prefs[SessionManager.COURIER_PHONE] = courier.phone

    val tokenValue = loginData.token
    // A null or empty token leaves any previously stored token in place rather than clearing it,
    // so a login response without a token keeps the old one.
    if (!tokenValue.isNullOrEmpty()) {
        prefs[SessionManager.AUTH_TOKEN] = tokenValue
    }

    // A missing status is stored as "inactive"; the optional fields below fall back to an empty
    // string, so readers see "" instead of null once this has run.
    prefs[SessionManager.COURIER_STATUS] = courier.status ?: "inactive"
    prefs[SessionManager.COURIER_NIK] = courier.nik ?: ""
    prefs[SessionManager.COURIER_BIRTH_DATE] = courier.birth_date ?: ""
    prefs[SessionManager.COURIER_GENDER] = courier.jenis_kelamin ?: ""
    prefs[SessionManager.COURIER_EMAIL] = courier.email ?: ""
    prefs[SessionManager.COURIER_ALAMAT] = courier.alamat_ktp ?: ""

    prefs[SessionManager.COURIER_KENDARAAN] = courier.kendaraan ?: ""
    prefs[SessionManager.COURIER_MEREK] = courier.merek_kendaraan ?: ""
    prefs[SessionManager.COURIER_TIPE] = courier.tipe_kendaraan ?: ""
    prefs[SessionManager.COURIER_TAHUN] = courier.tahun_kendaraan ?: ""
    prefs[SessionManager.COURIER_PLAT] = courier.plat_kendaraan ?: ""
    prefs[SessionManager.COURIER_SIM] = courier.no_sim ?: ""
    prefs[SessionManager.COURIER_SIM_EXPIRED] = courier.tanggal_berakhir_sim ?: ""

    prefs[SessionManager.COURIER_FOTO] = courier.foto_profil ?: ""
    prefs[SessionManager.COURIER_FOTO_KTP] = courier.foto_ktp ?: ""
    prefs[SessionManager.COURIER_FOTO_SIM] = courier.foto_sim ?: ""
    prefs[SessionManager.COURIER_FOTO_STNK] = courier.foto_stnk ?: ""
    prefs[SessionManager.COURIER_FOTO_SELFIE] = courier.foto_selfie ?: ""

    prefs[SessionManager.COURIER_KETERANGAN] = courier.keterangan ?: ""

    prefs[SessionManager.COURIER_BANK_NAME] = courier.bank_name ?: ""
    prefs[SessionManager.COURIER_ACC_NUMBER] = courier.account_number ?: ""
    prefs[SessionManager.COURIER_ACC_NAME] = courier.account_name ?: ""

    // The login flag and the timestamp are written last, after the profile; the timestamp is
    // wall-clock milliseconds since the epoch.
    prefs[SessionManager.IS_LOGGED_IN] = true
    prefs[SessionManager.LAST_ACTIVITY_TIME] = System.currentTimeMillis()
}
