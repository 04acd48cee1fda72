/*
 * Turns a flow of preference snapshots into the courier status, starting a fresh upstream
 * collection on every collect call.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CourierStatusFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) { flow.collect(CourierStatusFlowCollector(collector)) }
}
