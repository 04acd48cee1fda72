/*
 * Turns each upstream preferences snapshot into its stored bank name, one emission per snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CourierBankNameFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // An absent key emits null, and an unchanged value is emitted again for each new snapshot.
        upstream.collect { collector.emit(it[SessionManager.COURIER_BANK_NAME]) }
    }
}
