package com.example.courierapp

class CourierVehicleYearCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) :
    kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences> {
    override suspend fun emit(value: androidx.datastore.preferences.core.Preferences) {
        // The vehicle year is the one stored string that no other collector reads.
        collector.emit(value[SessionManager.COURIER_TAHUN])
    }
}
