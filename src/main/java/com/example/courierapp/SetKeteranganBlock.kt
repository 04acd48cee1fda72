/*
 * Suspend function object storing the given keterangan under its session key, shaped for a
 * DataStore edit transform.
 */
package com.example.courierapp

class SetKeteranganBlock(private val keterangan: String) :
    suspend (androidx.datastore.preferences.core.MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: androidx.datastore.preferences.core.MutablePreferences) {
        preferences[SessionManager.COURIER_KETERANGAN] = keterangan
    }
}
