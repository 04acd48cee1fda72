/*
 * Converts a Preferences flow into a String? flow of SessionManager.COURIER_SIM values; collection
 * ends when the upstream completes or fails.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerSimFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(SessionManagerSimFlowCollector(collector))
    }
}
