/*
 * Sends each snapshot's COURIER_ACC_NUMBER value downstream, or null when the key is absent, with
 * no filtering of repeated values.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CourierAccNumberFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        collector.emit(value[SessionManager.COURIER_ACC_NUMBER])
}
