/*
 * Forwards each Preferences snapshot downstream as its SessionManager.COURIER_FOTO value; a
 * snapshot without that key emits null rather than being skipped.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerFotoFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_FOTO])
    }
}
