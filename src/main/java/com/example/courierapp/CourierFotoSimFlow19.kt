/*
 * Projects upstream preferences snapshots onto the SIM photo entry, one value per snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CourierFotoSimFlow19(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Repeated snapshots emit equal values again, and a missing entry emits null.
        upstream.collect { collector.emit(it[SessionManager.COURIER_FOTO_SIM]) }
    }
}
