/*
 * Maps each preferences snapshot to the stored COURIER_ALAMAT value and forwards it, passing null
 * when that key has never been written.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class CourierAddressCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_ALAMAT])
    }
}
