/*
 * Forwards, for each Preferences snapshot, the stored courier birth date to a downstream string
 * collector.
 */
package com.example.courierapp

class BirthDateCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) :
    kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // An absent key emits null.
        collector.emit(value[SessionManager.COURIER_BIRTH_DATE])
    }
}
