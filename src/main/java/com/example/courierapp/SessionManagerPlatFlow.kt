/*
 * Cold String? view of a Preferences flow; collect hands upstream a
 * SessionManagerPlatFlowCollector, so values arrive in upstream order, one per snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerPlatFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(SessionManagerPlatFlowCollector(collector))
    }
}
