/*
 * Runs LocationService directly through a Robolectric service controller while an order detail
 * screen is open, feeding it GPS fixes through the LocationManager shadow. Commands arrive in
 * order. ACTION_START comes first and raises a foreground notification. ACTION_SET_TARGET gives
 * the service a point to compare fixes with. ACTION_STOP must end the service and leave no
 * location request behind. Each fix is checked against the courier position stored by the stub or
 * the toast shown on arrival.
 */
package com.example.courierapp

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LocationServiceTest : AppTest() {

    /**
     * Advances the main looper past the service's request interval before simulating a fix, so the
     * fix counts as a new update.
     */
    private fun fix(lat: Double, lng: Double) {
        // The service asks for a fix at most every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
    }

    @Test
    fun sharesEachFixAndSaysWhenTheTargetIsReached() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        logIn()
        val order = open(OrderDetailActivity::class.java, Intent(app, OrderDetailActivity::class.java).putExtra("order_id", 101))
        // Each start command gets the next start id: 1 here, then 2 and 3 for the later commands.
        val controller = Robolectric.buildService(LocationService::class.java, Intent(app, LocationService::class.java).setAction("ACTION_START")).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        fix(-6.2100, 106.8100)
        // The first fix must be copied onto the courier's record in the stub.
        waitFor("the location on the server") { stub.courier(1)!!["latitude"] == -6.21 && stub.courier(1)!!["longitude"] == 106.81 }

        controller.withIntent(Intent(app, LocationService::class.java).setAction("ACTION_SET_TARGET").putExtra("lat", -6.2023).putExtra("lng", 106.8227)).startCommand(0, 2)
        // A fix at the old spot is still far from the target and must not raise the arrival toast.
        // The next fix, roughly 25 metres from the target, must raise it.
        fix(-6.2100, 106.8100)
        assertTrue(toast() != "Anda sudah berada di lokasi tujuan")
        fix(-6.2025, 106.8228)
        waitFor("the arrival") { toast() == "Anda sudah berada di lokasi tujuan" }
        // Reaching the target must leave the open order screen running.
        assertTrue(!order.isFinishing)

        controller.withIntent(Intent(app, LocationService::class.java).setAction("ACTION_STOP")).startCommand(0, 3)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        // After the stop, no GPS location request may remain registered with the LocationManager.
        assertEquals(0, shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }
}
