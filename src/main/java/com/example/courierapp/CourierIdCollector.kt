package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class CourierIdCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Int?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null while no courier is stored, once per snapshot.
        collector.emit(value[SessionManager.COURIER_ID])
    }
}
