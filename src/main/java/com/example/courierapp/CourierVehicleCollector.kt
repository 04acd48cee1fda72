/*
 * Maps each preferences snapshot to its COURIER_KENDARAAN entry and emits it downstream; an
 * unwritten key arrives as null, while saveCourierPreferences writes an empty string instead.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class CourierVehicleCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_KENDARAAN])
    }
}
