/*
 * Exposes SessionManager.COURIER_MEREK values as a cold String? flow; nothing is read until
 * collect runs, and each collection restarts the upstream.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerMerekFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(SessionManagerMerekFlowCollector(collector))
    }
}
