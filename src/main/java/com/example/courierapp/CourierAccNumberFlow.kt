/*
 * Turns a flow of preference snapshots into the courier account number by wrapping each downstream
 * collector before collecting the source.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CourierAccNumberFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) { flow.collect(CourierAccNumberFlowCollector(collector)) }
}
