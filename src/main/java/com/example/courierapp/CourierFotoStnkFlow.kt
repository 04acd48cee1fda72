/*
 * Projects upstream preferences snapshots onto the stored STNK photo value, one emission per
 * snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CourierFotoStnkFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // A missing entry emits null, and upstream errors propagate to the collector.
        upstream.collect { collector.emit(it[SessionManager.COURIER_FOTO_STNK]) }
    }
}
