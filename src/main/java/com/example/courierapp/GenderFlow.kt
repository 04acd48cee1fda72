/*
 * Turns a Preferences flow into a flow of the courier gender, one value per upstream snapshot,
 * including repeats.
 */
package com.example.courierapp

import kotlinx.coroutines.flow.Flow

class GenderFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>) :
    kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        flow.collect(GenderCollector(collector))
    }
}
