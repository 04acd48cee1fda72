/*
 * Emits each snapshot's SessionManager.COURIER_SIM_EXPIRED value, or null when it is missing; an
 * exception thrown downstream propagates back through the upstream collect.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerSimExpiredFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_SIM_EXPIRED])
    }
}
