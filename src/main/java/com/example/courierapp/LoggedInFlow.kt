/*
 * Turns a flow of preference snapshots into a non-null login flag, starting a fresh upstream
 * collection on every collect call.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoggedInFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(LoggedInFlowCollector(collector))
    }
}
