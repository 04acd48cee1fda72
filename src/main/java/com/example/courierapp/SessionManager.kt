/*
 * Keeps the courier's login session and profile in one Preferences DataStore and exposes each
 * stored field both as a Flow that follows changes and, for the ID, token and login flag, as a
 * one-shot suspend getter. saveCourier fills the store from a LoginResponse, updateKeterangan
 * changes a single field, and clearSession wipes everything. Every instance reads and writes the
 * same store through the Context extension, so a write made through one SessionManager reaches the
 * flows of all the others.
 */
package com.example.courierapp

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

// One store per process, shared by every SessionManager.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "courier_session")

class SessionManager(private val context: Context) {

    // The key strings are the names under which values sit on disk, so renaming one orphans the
    // value already saved under the old name. The getters below then return null for it until it
    // is saved again.
    companion object {
        val COURIER_ID = intPreferencesKey("courier_id")
        val COURIER_NAME = stringPreferencesKey("courier_name")
        val COURIER_PHONE = stringPreferencesKey("courier_phone")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val COURIER_STATUS = stringPreferencesKey("courier_status")
        val COURIER_NIK = stringPreferencesKey("courier_nik")
        val COURIER_BIRTH_DATE = stringPreferencesKey("courier_birth_date")
        val COURIER_GENDER = stringPreferencesKey("courier_gender")
        val COURIER_EMAIL = stringPreferencesKey("courier_email")
        val COURIER_ALAMAT = stringPreferencesKey("courier_alamat")
        val COURIER_KENDARAAN = stringPreferencesKey("courier_kendaraan")
        val COURIER_MEREK = stringPreferencesKey("courier_merek")
        val COURIER_TIPE = stringPreferencesKey("courier_tipe")
        val COURIER_TAHUN = stringPreferencesKey("courier_tahun")
        val COURIER_PLAT = stringPreferencesKey("courier_plat")
        val COURIER_SIM = stringPreferencesKey("courier_sim")
        val COURIER_SIM_EXPIRED = stringPreferencesKey("courier_sim_expired")
        val COURIER_FOTO = stringPreferencesKey("courier_foto")
        val COURIER_FOTO_KTP = stringPreferencesKey("courier_foto_ktp")
        val COURIER_FOTO_SIM = stringPreferencesKey("courier_foto_sim")
        val COURIER_FOTO_STNK = stringPreferencesKey("courier_foto_stnk")
        val COURIER_FOTO_SELFIE = stringPreferencesKey("courier_foto_selfie")
        val COURIER_KETERANGAN = stringPreferencesKey("courier_keterangan")
        val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        val LAST_ACTIVITY_TIME = longPreferencesKey("last_activity_time")

        /**
         * These three bank-account keys are stored under names without the courier_ prefix that
         * the other keys use.
         */
        val COURIER_BANK_NAME = stringPreferencesKey("bank_name")
        val COURIER_ACC_NUMBER = stringPreferencesKey("account_number")
        val COURIER_ACC_NAME = stringPreferencesKey("account_name")
    }

    // This resolves to the single process-wide store, and every flow and getter below reads from
    // it.
    private val dataStore: DataStore<Preferences> = context.dataStore

    // Each flow maps every Preferences snapshot, so it emits again whenever any key in the store
    // changes, even an unrelated one. It emits null while its own key is absent.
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

    // Unlike getIsLoggedIn, this flow passes a missing flag through as null rather than false, so
    // collectors must treat null themselves.
    val isLoggedIn: Flow<Boolean?> = dataStore.data
        .map { it[IS_LOGGED_IN] }

    // firstOrNull takes the current snapshot and stops collecting, giving a single read rather
    // than a stream. It returns null when no courier ID has been saved.
    suspend fun getCourierId(): Int? {
        return dataStore.data.map { it[COURIER_ID] }.firstOrNull()
    }

    suspend fun getAuthToken(): String? {
        return dataStore.data.map { it[AUTH_TOKEN] }.firstOrNull()
    }

    // A missing flag becomes false, so a fresh install or a store emptied by clearSession reads as
    // logged out.
    suspend fun getIsLoggedIn(): Boolean {
        return dataStore.data.map { it[IS_LOGGED_IN] }.firstOrNull() ?: false
    }

    /**
     * Returns without writing when response.data is null, so the stored session stays as it was.
     * Otherwise saveCourierPreferences writes every field in one edit, which DataStore applies
     * atomically, so readers never see a half-saved courier.
     */
    suspend fun saveCourier(response: LoginResponse) {
        // This early return is what leaves the stored session as it was when the response carries
        // no courier data.
        val courier = response.data ?: return
        dataStore.edit { saveCourierPreferences(it, courier, response) }
    }

    // The edit touches only this key and leaves every other field as it was. It writes even when
    // no session is stored, creating a store that holds just this key.
    suspend fun updateKeterangan(keterangan: String) {
        dataStore.edit {
            it[COURIER_KETERANGAN] = keterangan
        }
    }

    // Every key is removed, token and login flag included. Afterwards getIsLoggedIn returns false,
    // the other getters return null, and each flow emits null.
    suspend fun clearSession() {
        dataStore.edit { it.clear() }
    }
}
