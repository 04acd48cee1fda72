/*
 * Maps each Preferences snapshot to its SessionManager.COURIER_MEREK entry and passes null
 * downstream when the key is unset, so every upstream emission yields one value.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerMerekFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_MEREK])
    }
}
