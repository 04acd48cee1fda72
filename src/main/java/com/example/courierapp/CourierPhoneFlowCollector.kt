/*
 * Sends each snapshot's COURIER_PHONE value downstream, or null when the key is absent, even when
 * it repeats the last value.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CourierPhoneFlowCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        collector.emit(value[SessionManager.COURIER_PHONE])
}
