/*
 * Emits the SessionManager.COURIER_TIPE value from each Preferences snapshot, or null when absent;
 * nothing is buffered, so upstream waits on downstream.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerTipeFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_TIPE])
    }
}
