/*
 * Forwards the courier gender from each Preferences snapshot to a downstream string collector.
 */
package com.example.courierapp

class GenderCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) :
    kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // An absent key emits null.
        collector.emit(value[SessionManager.COURIER_GENDER])
    }
}
