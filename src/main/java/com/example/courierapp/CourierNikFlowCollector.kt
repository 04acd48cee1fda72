/*
 * Sends each preference snapshot's COURIER_NIK value to the wrapped collector, or null when that
 * key has not been stored.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CourierNikFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        collector.emit(value[SessionManager.COURIER_NIK])
}
