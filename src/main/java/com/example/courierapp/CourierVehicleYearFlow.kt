/*
 * Wraps a Preferences flow as a nullable-string flow: collecting it collects upstream through a
 * CourierVehicleYearCollector around the caller's collector.
 */
package com.example.courierapp

import kotlinx.coroutines.flow.Flow

class CourierVehicleYearFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>) :
    kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(CourierVehicleYearCollector(collector))
    }
}
