/*
 * Sends each snapshot's IS_LOGGED_IN value downstream, using false when the key is absent, so
 * collectors never receive null.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LoggedInFlowCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.IS_LOGGED_IN] ?: false)
    }
}
