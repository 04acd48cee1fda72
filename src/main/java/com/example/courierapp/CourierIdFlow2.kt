/*
 * Projects upstream preferences snapshots onto the stored courier ID, emitting a nullable Int each
 * time.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CourierIdFlow2(private val upstream: Flow<Preferences>) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        // Null means the ID key is not stored in that snapshot.
        upstream.collect { collector.emit(it[SessionManager.COURIER_ID]) }
    }
}
