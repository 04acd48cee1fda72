/*
 * Turns each upstream preferences snapshot into its stored selfie photo value, one emission per
 * snapshot.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CourierFotoSelfieFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Collection runs in the caller's coroutine, and an absent key emits null.
        upstream.collect { collector.emit(it[SessionManager.COURIER_FOTO_SELFIE]) }
    }
}
