/*
 * Emits the SessionManager.COURIER_FOTO_KTP value of each snapshot; emit suspends until the
 * downstream collector finishes, and an absent key emits null.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class SessionManagerFotoKtpFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.COURIER_FOTO_KTP])
    }
}
