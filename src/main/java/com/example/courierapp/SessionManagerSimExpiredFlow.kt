/*
 * Wraps a Preferences flow so collectors receive only the SessionManager.COURIER_SIM_EXPIRED
 * value, via SessionManagerSimExpiredFlowCollector, once per upstream snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerSimExpiredFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(SessionManagerSimExpiredFlowCollector(collector))
    }
}
