/*
 * Projects each upstream preferences snapshot onto the stored SIM photo value, with one emission
 * per snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CourierFotoSimFlow18(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each call to collect starts a fresh upstream collection, and a missing key yields null.
        upstream.collect { collector.emit(it[SessionManager.COURIER_FOTO_SIM]) }
    }
}
