/*
 * Checks the pop-up shown for an incoming order. It covers what the pop-up displays from its
 * extras and that accepting assigns the order and opens its detail. It also covers that declining,
 * or letting the pop-up time out, records a rejection. Every test starts with a locked keyguard
 * and a logged-in courier. The pop-up receives the order id as a string extra, while the detail
 * screen it opens receives it as an int.
 */
package com.example.courierapp

import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class IncomingOrderActivityTest : AppTest() {

    @Before
    fun lockScreen() {
        // The pop-up asks to dismiss the keyguard; Robolectric's keyguard needs to be locked for that.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        logIn()
    }

    /**
     * Builds the extras of a send order, with the fee and the order id passed as text. The order
     * id defaults to 104.
     */
    private fun popup(orderId: Int = 104) = open(IncomingOrderActivity::class.java, Intent(app, IncomingOrderActivity::class.java)
        .putExtra("order_id", orderId.toString()).putExtra("order_type", "send").putExtra("pickup_address", "Jl. Melati No. 12")
        .putExtra("dropoff_address", "Jl. Anggrek No. 30").putExtra("nama_pengirim", "Siti Aminah").putExtra("nama_penerima", "Dewi Lestari")
        .putExtra("driver_net", "13000").putExtra("payment_method", "tunai"))

    @Test
    fun acceptAssignsTheOrderAndOpensIt() {
        val activity = popup()
        // The order type is shown in capitals, and a send order gets its own pickup label.
        assertEquals("SEND", activity.findViewById<TextView>(R.id.tvJenisOrder).text)
        assertEquals("LOKASI PENGIRIM", activity.findViewById<TextView>(R.id.labelPickup).text)
        assertEquals("Dewi Lestari", activity.findViewById<TextView>(R.id.tvReceiver).text)
        // A driver_net of 13000 is shown as Rp 13.000,00, and the payment method is shown in
        // capitals.
        assertEquals("Rp 13.000,00", activity.findViewById<TextView>(R.id.tvTarif).text)
        assertEquals("TUNAI", activity.findViewById<TextView>(R.id.tvPaymentMethod).text)

        activity.findViewById<View>(R.id.btnAcceptOrder).performClick()
        val detail = started(activity, "the order detail")
        assertEquals(OrderDetailActivity::class.java.name, detail.component?.className)
        assertEquals(104, detail.getIntExtra("order_id", -1))
        assertEquals("diterima", stub.order(104)!!["status"])
        // Accepting must store courier 1 on the order. stub.num turns the stored value into a
        // Double for the comparison.
        assertEquals(1.0, stub.num(stub.order(104)!!["courier_id"]), 0.0)
    }

    @Test
    fun declineOrSilenceRejectsTheOrder() {
        val declined = popup(104)
        declined.findViewById<View>(R.id.btnDeclineOrder).performClick()
        waitFor("the rejection") { declined.isFinishing }
        // Declining records courier 1 in rejected_by and leaves the order pending.
        assertEquals(listOf(1), stub.order(104)!!["rejected_by"])
        assertEquals("pending", stub.order(104)!!["status"])

        val ignored = popup(105)
        // After 19 seconds the ignored pop-up may not yet have recorded a rejection for order 105.
        // Two more seconds pass the time-out, after which the pop-up finishes and the rejection is
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertTrue(!called("reject_order_courier.php") || stub.order(105)!!["rejected_by"] == null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitFor("the time-out") { ignored.isFinishing }
        assertEquals(listOf(1), stub.order(105)!!["rejected_by"])
    }
}
