/*
 * Exercises the home screen of MainActivity: the online switch, the sheet of active orders and the
 * route drawn on the osmdroid map. Tests grant permissions, adjust the stub's courier or order
 * records, log in and open MainActivity. They then wait until the server record, the stored
 * session and the LocationService start intents agree. New orders are announced with the same
 * local broadcast action the screen listens for, which makes it load its assigned orders again.
 */
package com.example.courierapp

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.Shadows.shadowOf

class HomeFragmentTest : AppTest() {

    /**
     * Grants fine, coarse and background location plus notification permission up front, so no
     * test here depends on answering a permission prompt.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Assigns the stub's order to courier 1 with the given status, diterima by default, while
     * holding the stub's lock. The !! fails the test at once if the stub has no such order.
     */
    private fun assign(orderId: Int, status: String = "diterima") = synchronized(stub) {
        stub.order(orderId)!!.apply { put("courier_id", 1); put("status", status) }
    }

    /**
     * Drains every service start recorded on the app and keeps the actions of the LocationService
     * starts. Each call consumes what it reads, so a later call sees only newer starts.
     */
    private fun serviceActions(): List<String?> =
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == LocationService::class.java.name }.map { it.action }.toList()

    @Test
    fun goingOnlineAndOfflineReachesTheServerAndTheService() {
        grantLocation()
        logIn()
        val main = open(MainActivity::class.java)
        val switch = main.findViewById<SwitchMaterial>(R.id.switchStatus)
        waitFor("the profile refresh") { called("get_courier_profile.php") }

        switch.performClick()
        // Going online must reach the stub as keterangan on and change the status label. The
        // session copy is awaited separately because it may be written later.
        waitFor("status on") { stub.courier(1)!!["keterangan"] == "on" && main.findViewById<TextView>(R.id.tvStatusText).text == "Status: Aktif" }
        waitFor("the session") { runBlocking { session.courierKeterangan.first() } == "on" }
        assertTrue("ACTION_START" in serviceActions())
        // Going online sets up the location overlay again; it replaces the first one.
        assertEquals(1, main.findViewById<MapView>(R.id.map).overlays.count { it is MyLocationNewOverlay })

        switch.performClick()
        waitFor("status off") { stub.courier(1)!!["keterangan"] == "off" && runBlocking { session.courierKeterangan.first() } == "off" }
        waitFor("the stop") { "ACTION_STOP" in serviceActions() }
        // A late profile reply from going online may show Aktif until the next one lands.
        waitFor("status text off") { main.findViewById<TextView>(R.id.tvStatusText).text == "Status: Istirahat" }
    }

    @Test
    fun activeOrdersFillTheSheetLockTheSwitchAndOpenTheirDetail() {
        grantLocation()
        // The courier is set to on and order 103 is assigned before the screen opens, so the first
        // load already finds an active order.
        stub.courier(1)!!["keterangan"] = "on"
        assign(103)
        logIn()
        val main = open(MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.rvRecentOrders)
        waitFor("the active order") { list.adapter?.itemCount == 1 }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottomSheetActiveOrder).visibility)

        val switch = main.findViewById<SwitchMaterial>(R.id.switchStatus)
        waitFor("the switch on") { switch.isChecked }
        // While an order is active the switch must refuse to go offline: it stays checked, a toast
        // explains why, and the stub keeps on.
        switch.performClick()
        assertTrue(switch.isChecked)
        assertEquals("Selesaikan pesanan Anda terlebih dahulu", toast())
        assertEquals("on", stub.courier(1)!!["keterangan"])

        assign(105)
        // Order 105 is assigned without the screen knowing. Only the broadcast makes the list load
        // again and grow to two rows.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.example.courierapp.NEW_ORDER"))
        waitFor("the reload") { list.adapter?.itemCount == 2 }

        row(list, 0).performClick()
        val detail = started(main, "the order detail")
        assertEquals(OrderDetailActivity::class.java.name, detail.component?.className)
        assertEquals(103, detail.getIntExtra("order_id", -1))
    }

    @Test
    fun routeToThePickupIsDrawnFromTheRouteServer() {
        grantLocation()
        logIn()
        val main = open(MainActivity::class.java)
        // A GPS fix at the courier's position is fed to the LocationManager shadow before the
        // order arrives, so the route can start from it.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2000; longitude = 106.8200; time = System.currentTimeMillis(); accuracy = 5f }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        assign(101)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.example.courierapp.NEW_ORDER"))
        val map = main.findViewById<MapView>(R.id.map)
        waitFor("the route") { map.overlays.any { it is Polyline } }
        // The route request gives each point as longitude then latitude, going from the courier's
        // fix to the pickup point of order 101.
        assertTrue(called("route/v1/driving/106.82,-6.2;106.8227,-6.2023"))
        // single() also checks that exactly one route line is on the map. Its first point is the
        // courier and its last point is the pickup.
        val route = map.overlays.filterIsInstance<Polyline>().single().actualPoints
        assertEquals(-6.2, route.first().latitude, 1e-5)
        assertEquals(-6.2023, route.last().latitude, 1e-5)
        assertEquals(106.8227, route.last().longitude, 1e-5)
    }
}
