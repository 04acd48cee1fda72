/*
 * Turns a Preferences flow into a String? flow: each collect subscribes upstream once, and
 * SessionManagerFotoFlowCollector maps every snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerFotoFlow(private val flow: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(SessionManagerFotoFlowCollector(collector))
    }
}
