/*
 * Extracts SessionManager.COURIER_SIM from every snapshot and emits it unchanged in the calling
 * coroutine, including null for an unset key.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerSimFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_SIM])
    }
}
