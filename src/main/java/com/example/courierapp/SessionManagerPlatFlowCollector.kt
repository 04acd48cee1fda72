/*
 * Reads SessionManager.COURIER_PLAT from each snapshot and emits it; repeated equal values are all
 * passed on, since nothing here filters duplicates.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerPlatFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_PLAT])
    }
}
