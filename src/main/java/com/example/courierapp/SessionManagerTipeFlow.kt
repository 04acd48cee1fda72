/*
 * Cold String? flow over SessionManager.COURIER_TIPE: each collect subscribes upstream and passes
 * the mapping of every snapshot to SessionManagerTipeFlowCollector.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerTipeFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(SessionManagerTipeFlowCollector(collector))
    }
}
