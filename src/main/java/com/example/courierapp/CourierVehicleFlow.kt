/*
 * Presents COURIER_KENDARAAN as a Flow<String?>: collection is delegated to the preferences source
 * wrapped in CourierVehicleCollector, so each snapshot produces one value.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class CourierVehicleFlow(private val source: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        source.collect(CourierVehicleCollector(collector))
    }
}
