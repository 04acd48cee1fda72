/*
 * Reads IS_LOGGED_IN from each preferences snapshot and forwards it, emitting null rather than
 * false when the flag was never stored.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class IsLoggedInCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.IS_LOGGED_IN])
    }
}
