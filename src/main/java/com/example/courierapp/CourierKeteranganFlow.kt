/*
 * Projects upstream preferences snapshots onto the stored keterangan entry, one emission per
 * snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CourierKeteranganFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // An absent key emits null, and identical consecutive values are still emitted.
        upstream.collect { collector.emit(it[SessionManager.COURIER_KETERANGAN]) }
    }
}
