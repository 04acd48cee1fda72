package com.example.courierapp

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class SessionManager(private val context: Context) {

    companion object {
        /**
         * The strings are the names persisted on disk; renaming one leaves earlier saved values
         * unreadable under the new key.
         */
        private val COURIER_ID = intPreferencesKey("courier_id")
        private val COURIER_NAME = stringPreferencesKey("courier_name")
        private val COURIER_PHONE = stringPreferencesKey("courier_phone")
        private val AUTH_TOKEN = stringPreferencesKey("auth_token")
        private val COURIER_STATUS = stringPreferencesKey("courier_status")
        private val COURIER_NIK = stringPreferencesKey("courier_nik")
        private val COURIER_BIRTH_DATE = stringPreferencesKey("courier_birth_date")
        private val COURIER_GENDER = stringPreferencesKey("courier_gender")
        private val COURIER_EMAIL = stringPreferencesKey("courier_email")
        private val COURIER_ALAMAT = stringPreferencesKey("courier_alamat")
        private val COURIER_KENDARAAN = stringPreferencesKey("courier_kendaraan")
        private val COURIER_MEREK = stringPreferencesKey("courier_merek")
        private val COURIER_TIPE = stringPreferencesKey("courier_tipe")
        private val COURIER_TAHUN = stringPreferencesKey("courier_tahun")
        private val COURIER_PLAT = stringPreferencesKey("courier_plat")
        private val COURIER_SIM = stringPreferencesKey("courier_sim")
        private val COURIER_SIM_EXPIRED = stringPreferencesKey("courier_sim_expired")
        private val COURIER_FOTO = stringPreferencesKey("courier_foto")
        private val COURIER_FOTO_KTP = stringPreferencesKey("courier_foto_ktp")
        private val COURIER_FOTO_SIM = stringPreferencesKey("courier_foto_sim")
        private val COURIER_FOTO_STNK = stringPreferencesKey("courier_foto_stnk")
        private val COURIER_FOTO_SELFIE = stringPreferencesKey("courier_foto_selfie")
        private val COURIER_KETERANGAN = stringPreferencesKey("courier_keterangan")
        private val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        private val LAST_ACTIVITY_TIME = longPreferencesKey("last_activity_time")

        /**
         * These names have no "courier_" prefix, unlike the keys above; keep them as they are so
         * stored values stay reachable.
         */
        private val COURIER_BANK_NAME = stringPreferencesKey("bank_name")
        private val COURIER_ACC_NUMBER = stringPreferencesKey("account_number")
        private val COURIER_ACC_NAME = stringPreferencesKey("account_name")
    }

    private val dataStore: DataStore<Preferences> = context.dataStore

    /**
     * Each flow re-emits whenever any key in the store changes and yields null while its key is
     * absent.
     */
    val authToken: Flow<String?> = dataStore.data
        .map { it[AUTH_TOKEN] }

    val courierId: Flow<Int?> = dataStore.data
        .map { it[COURIER_ID] }
    val courierName: Flow<String?> = dataStore.data
        .map { it[COURIER_NAME] }

    val courierPhone: Flow<String?> = dataStore.data
        .map { it[COURIER_PHONE] }

    val courierStatus: Flow<String?> = dataStore.data
        .map { it[COURIER_STATUS] }

    val courierNik: Flow<String?> = dataStore.data.map { it[COURIER_NIK] }
    val courierBirthDate: Flow<String?> = dataStore.data.map { it[COURIER_BIRTH_DATE] }
    val courierGender: Flow<String?> = dataStore.data.map { it[COURIER_GENDER] }
    val courierEmail: Flow<String?> = dataStore.data.map { it[COURIER_EMAIL] }
    val courierAlamat: Flow<String?> = dataStore.data.map { it[COURIER_ALAMAT] }
    val courierKendaraan: Flow<String?> = dataStore.data.map { it[COURIER_KENDARAAN] }
    val courierMerek: Flow<String?> = dataStore.data.map { it[COURIER_MEREK] }
    val courierTipe: Flow<String?> = dataStore.data.map { it[COURIER_TIPE] }
    val courierPlat: Flow<String?> = dataStore.data.map { it[COURIER_PLAT] }
    val courierSim: Flow<String?> = dataStore.data.map { it[COURIER_SIM] }
    val courierSimExpired: Flow<String?> = dataStore.data.map { it[COURIER_SIM_EXPIRED] }
    val courierFoto: Flow<String?> = dataStore.data.map { it[COURIER_FOTO] }
    val courierFotoKtp: Flow<String?> = dataStore.data.map { it[COURIER_FOTO_KTP] }
    val courierFotoSim: Flow<String?> = dataStore.data.map { it[COURIER_FOTO_SIM] }
    val courierFotoStnk: Flow<String?> = dataStore.data.map { it[COURIER_FOTO_STNK] }
    val courierFotoSelfie: Flow<String?> = dataStore.data.map { it[COURIER_FOTO_SELFIE] }
    val courierKeterangan: Flow<String?> = dataStore.data.map { it[COURIER_KETERANGAN] }

    val courierBankName: Flow<String?> = dataStore.data
        .map { it[COURIER_BANK_NAME] }
    val courierAccNumber: Flow<String?> = dataStore.data
        .map { it[COURIER_ACC_NUMBER] }
    val courierAccName: Flow<String?> = dataStore.data
        .map { it[COURIER_ACC_NAME] }

    val isLoggedIn: Flow<Boolean?> = dataStore.data
        .map { it[IS_LOGGED_IN] }

    /**
     * firstOrNull takes the snapshot DataStore emits first, so this returns the currently stored
     * value, or null if the key is absent.
     */
    suspend fun getCourierId(): Int? {
        return dataStore.data.map { it[COURIER_ID] }.firstOrNull()
    }

    suspend fun getAuthToken(): String? {
        return dataStore.data.map { it[AUTH_TOKEN] }.firstOrNull()
    }

    /**
     * A key that was never written or was cleared reads as null, which is reported as false.
     */
    suspend fun getIsLoggedIn(): Boolean {
        return dataStore.data.map { it[IS_LOGGED_IN] }.firstOrNull() ?: false
    }

    /**
     * Returns without writing when response.data is null, so the stored session stays as it was.
     * Otherwise every field below is written in one edit, which DataStore applies atomically, so
     * readers never see a half-saved courier.
     */
    suspend fun saveCourier(response: LoginResponse) {
        val courier = response.data ?: return
        dataStore.edit {
            // Missing values are stored as 0, "" or "offline" rather than left absent, so after a
            // login the matching flows emit these defaults instead of null.
            it[COURIER_ID] = courier.id?: 0
            it[COURIER_NAME] = courier.name?: ""
            it[COURIER_PHONE] = courier.phone?: ""

            it[AUTH_TOKEN] = response.apiToken ?: ""
            it[COURIER_STATUS] = courier.status ?: "offline"
            it[COURIER_NIK] = courier.nik?: ""
            it[COURIER_BIRTH_DATE] = courier.birthDate?: ""
            it[COURIER_GENDER] = courier.gender?: ""
            it[COURIER_EMAIL] = courier.email?: ""
            it[COURIER_ALAMAT] = courier.alamat?: ""
            it[COURIER_KENDARAAN] = courier.kendaraan?: ""
            it[COURIER_MEREK] = courier.merek?: ""
            it[COURIER_TIPE] = courier.tipe?: ""
            it[COURIER_PLAT] = courier.platNomor?: ""
            it[COURIER_SIM] = courier.nomorSim?: ""
            it[COURIER_SIM_EXPIRED] = courier.expiredSim?: ""
            it[COURIER_FOTO_KTP] = courier.fotoKtp?: ""
            it[COURIER_FOTO_SIM] = courier.fotoSim?: ""
            it[COURIER_FOTO_STNK] = courier.fotoStnk?: ""
            it[COURIER_FOTO_SELFIE] = courier.fotoSelfie?: ""
            it[COURIER_KETERANGAN] = courier.keterangan?: ""
            it[COURIER_BANK_NAME] = courier.bankName ?: ""
            it[COURIER_ACC_NUMBER] = courier.accNumber ?: ""
            it[COURIER_ACC_NAME] = courier.accName ?: ""
            // Set to true whenever data is present, even if apiToken was null and an empty token
            // was stored.
            it[IS_LOGGED_IN] = true
        }
    }

    /**
     * Changes only this key and leaves the rest of the session as stored, whether or not a courier
     * is saved.
     */
    suspend fun updateKeterangan(keterangan: String) {
        dataStore.edit {
            it[COURIER_KETERANGAN] = keterangan
        }
    }

    /**
     * Removes every key, including the bank fields, so all flows emit null afterwards and
     * getIsLoggedIn returns false.
     */
    suspend fun clearSession() {
        dataStore.edit { it.clear() }
    }
}
