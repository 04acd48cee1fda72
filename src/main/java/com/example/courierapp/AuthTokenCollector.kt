/*
 * Turns each preferences snapshot into the stored auth token, forwarding null downstream when the
 * token key is absent.
 */
package com.example.courierapp

import androidx.datastore.preferences.core.Preferences

class AuthTokenCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<String?>) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionManager.AUTH_TOKEN])
    }
}
