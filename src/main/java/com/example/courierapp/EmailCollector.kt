/*
 * Forwards the courier email from each Preferences snapshot to a downstream string collector.
 */
package com.example.courierapp

class EmailCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) :
    kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // An absent key emits null rather than being skipped.
        collector.emit(value[SessionManager.COURIER_EMAIL])
    }
}
