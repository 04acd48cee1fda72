/*
 * Drives OrderDetailActivity under Robolectric against the stub API, then checks both the screen
 * and the stub's order, wallet and upload rows. Each test goes through detail, which assigns an
 * order to courier 1 with a chosen status, logs in, opens the screen and waits for the status
 * label. After that, swipe imitates the slide gesture and answerPhoto replies to whatever camera
 * or gallery request the screen started. Statuses move diterima, diambil, dalam_perjalanan,
 * terkirim, selesai, one step per swipe, and some orders hold a step until a photo is uploaded.
 */
package com.example.courierapp

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class OrderDetailActivityTest : AppTest() {

    /**
     * The order row is edited under stub's lock before logIn and open, so the screen's first load
     * already sees courier 1 and this status. An order id missing from the seed throws at the !!.
     */
    private fun detail(orderId: Int, status: String = "diterima"): OrderDetailActivity {
        synchronized(stub) { stub.order(orderId)!!.apply { put("courier_id", 1); put("status", status) } }
        logIn()
        return open(OrderDetailActivity::class.java, Intent(app, OrderDetailActivity::class.java).putExtra("order_id", orderId)).also { shows(it, status) }
    }

    /**
     * The label must read as the status in upper case with underscores turned into spaces, so
     * dalam_perjalanan has to show as DALAM PERJALANAN.
     */
    private fun shows(activity: Activity, status: String) =
        waitFor(status) { activity.findViewById<TextView>(R.id.tvStatusLabel).text == status.uppercase().replace("_", " ") }

    /**
     * No real drag happens here, so this sets the progress and calls the listener's
     * onStopTrackingTouch by hand. Idling the main looper then runs whatever the listener posted.
     */
    private fun swipe(activity: Activity) {
        val slider = activity.findViewById<SeekBar>(R.id.sliderAction)
        slider.progress = 95
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers the camera or gallery the screen opened (to its recreated self, if given): the camera writes to EXTRA_OUTPUT, the gallery returns a file. */
    private fun answerPhoto(activity: Activity, answered: Activity = activity) {
        // The pending request's own intent must be passed back to receiveResult so the result is
        // matched to that request.
        val request = shadowOf(activity).nextStartedActivityForResult
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        // The file is named after the output Uri's last segment, or picked.jpg when there is none.
        // It is filled with 2048 bytes counting up and wrapping every 256.
        val photo = File(app.cacheDir, output?.lastPathSegment ?: "picked.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Only a camera request carries EXTRA_OUTPUT, so a camera reply has no data intent. A
        // gallery reply carries the file's Uri as data.
        shadowOf(answered).receiveResult(request.intent, Activity.RESULT_OK, if (output == null) Intent().setData(Uri.fromFile(photo)) else null)
    }

    /**
     * nextStartedService hands out each started service once and gives null when none are left,
     * which ends the sequence. So a call sees only services started since the previous call, and
     * only the ACTION_SET_TARGET ones are kept, as lat/lng pairs.
     */
    private fun targets(): List<Pair<Double, Double>> = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.action == "ACTION_SET_TARGET" }.map { it.getDoubleExtra("lat", 0.0) to it.getDoubleExtra("lng", 0.0) }.toList()

    @Test
    fun rideGoesStepByStepToTheRating() {
        val walletRefreshes = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { walletRefreshes.add(intent) }
        }, IntentFilter(OrderDetailActivity.ACTION_REFRESH_WALLET))
        val activity = detail(101)
        assertEquals(listOf(-6.2023 to 106.8227), targets())

        for (next in listOf("diambil", "dalam_perjalanan", "terkirim")) {
            swipe(activity)
            shows(activity, next)
            assertEquals(next, stub.order(101)!!["status"])
        }
        assertTrue(-6.2254 to 106.7995 in targets())

        // The swipe from terkirim closes the order. The stub adds the order's earning to the
        // courier's wallet and records a transaction for order 101, here 10000 + 15000 = 25000.
        swipe(activity)
        waitFor("the rating dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ratingReceiver) != null }
        assertEquals("selesai", stub.order(101)!!["status"])
        assertEquals(1, walletRefreshes.size)
        assertEquals(10000.0 + 15000.0, stub.num(stub.wallet(1)["balance"]), 0.0)
        assertEquals(101.0, stub.num(stub.transactions.last()["order_id"]), 0.0)

        val dialog = ShadowDialog.getLatestDialog()
        // This order's rating dialog hides the sender row, yet rating_sender is still stored as 5
        // below, so the screen sends that value for the hidden row.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.layoutRatingSender).visibility)
        dialog.findViewById<RatingBar>(R.id.ratingReceiver).rating = 4f
        dialog.findViewById<EditText>(R.id.edtFeedback).setText("Ramah")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the rating") { activity.isFinishing }
        assertEquals(5, stub.order(101)!!["rating_sender"])
        assertEquals(4, stub.order(101)!!["rating_receiver"])
        assertEquals("Ramah", stub.order(101)!!["feedback"])
    }

    @Test
    fun shopUploadsItsReceiptBeforePickupAndItsProofToFinish() {
        val activity = detail(105)
        // The first swipe asks for the receipt photo before pickup. The status changes only after
        // that photo is uploaded.
        swipe(activity)
        chooseItem(1)
        answerPhoto(activity)
        shows(activity, "diambil")
        assertTrue(stub.uploads.keys.any { it.startsWith("nota/") })

        swipe(activity); shows(activity, "dalam_perjalanan")
        swipe(activity); shows(activity, "terkirim")
        // The last swipe also needs a photo, and the finished order keeps the stored name in
        // foto_bukti.
        swipe(activity)
        chooseItem(0)
        answerPhoto(activity)
        waitFor("the rating dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ratingReceiver) != null }
        assertEquals("selesai", stub.order(105)!!["status"])
        assertTrue(stub.order(105)!!["foto_bukti"] != null)
        assertEquals("Rating Toko / Merchant", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvLabelSender).text)
    }

    @Test
    fun sendUploadsTheGoodsPhotoBeforePickup() {
        val activity = detail(104)
        swipe(activity)
        // The swipe alone leaves the order in diterima, because it waits for the goods photo.
        assertEquals("diterima", stub.order(104)!!["status"])
        chooseItem(0)
        answerPhoto(activity)
        shows(activity, "diambil")
        assertTrue(stub.order(104)!!["foto_terima_barang"] != null)
    }

    @Test
    fun goodsPhotoIsUploadedWhenTheScreenWasRecreatedDuringTheCamera() {
        // The screen is set up by hand rather than through detail, to keep the controller that can
        // recreate the activity between the camera request and its answer.
        synchronized(stub) { stub.order(104)!!.apply { put("courier_id", 1); put("status", "diterima") } }
        logIn()
        val screen = Robolectric.buildActivity(OrderDetailActivity::class.java, Intent(app, OrderDetailActivity::class.java).putExtra("order_id", 104)).setup()
        val before = screen.get().also { shows(it, "diterima") }
        swipe(before)
        chooseItem(0)
        screen.recreate()
        shows(screen.get(), "diterima")
        // The request was started by the old instance, but its result goes to the new one. That
        // new instance must still know a goods photo was pending in order to move the order to
        // diambil.
        answerPhoto(before, screen.get())
        shows(screen.get(), "diambil")
    }

    @Test
    fun cancelBeforePickupHelpAfter() {
        // Before pickup the cancel button shows and help is hidden; after pickup it is the other
        // way round.
        val before = detail(101)
        assertEquals(View.GONE, before.findViewById<View>(R.id.btnHelpCS).visibility)
        before.findViewById<View>(R.id.btnCancelOrder).performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the cancel") { before.isFinishing }
        assertEquals("dibatalkan", stub.order(101)!!["status"])

        val after = detail(102, "diambil")
        assertEquals(View.GONE, after.findViewById<View>(R.id.btnCancelOrder).visibility)
        after.findViewById<View>(R.id.btnHelpCS).performClick()
        assertEquals(Uri.parse("https://wa.me/6281200000000"), started(after).data)
    }

    @Test
    fun shopItemPriceIsEditedOnlyWithAPositiveNumber() {
        val activity = detail(105)
        val items = activity.findViewById<LinearLayout>(R.id.containerItems)
        fun edit(price: String) {
            items.getChildAt(0).performClick()
            ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtItemPrice).setText(price)
            pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        }
        // Zero and text that is not a number are refused on the screen, so the price endpoint is
        // never called.
        edit("0")
        edit("murah")
        assertFalse(called("update_shop_item_price.php"))

        edit("6000")
        // Prices show as Rp with dots for thousands and a comma before two decimals; for example,
        // 6000 shows as Rp 6.000,00.
        waitFor("the new price") { items.getChildAt(0)?.findViewById<TextView>(R.id.tvItemPrice)?.text == "Rp 6.000,00" }
        assertEquals("Rp 40.000,00", activity.findViewById<TextView>(R.id.tvTotalItemsPrice).text)
    }

    @Test
    fun finishedOrderShowsOnlyTheFareCard() {
        val activity = detail(90, "selesai")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardPriceDetail).visibility)
        assertEquals("Rp 12.500,00", activity.findViewById<TextView>(R.id.tvDriverFare).text)
        for (id in listOf(R.id.layoutButtons, R.id.cardSwipeAction, R.id.btnCancelOrder, R.id.btnHelpCS, R.id.btnNavPickup, R.id.btnNavDropoff)) {
            assertEquals(View.GONE, activity.findViewById<View>(id).visibility)
        }
    }

    @Test
    fun chatBadgeCountsTheCustomersUnreadMessages() {
        // The customer's message is in place before the screen opens, so the first load counts 1.
        customerSays(3, "Sudah di mana?")
        val activity = detail(103)
        val badge = activity.findViewById<TextView>(R.id.tvChatBadge)
        waitFor("the badge") { badge.visibility == View.VISIBLE && badge.text == "1" }

        customerSays(3, "Halo?")
        // The ACTION_NEW_CHAT broadcast, carrying sender_id as a string, makes the screen count
        // again and find 2.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(OrderDetailActivity.ACTION_NEW_CHAT).putExtra("sender_id", "3"))
        waitFor("the new count") { badge.text == "2" }

        activity.findViewById<View>(R.id.btnChatApp).performClick()
        val chat = started(activity)
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals(3, chat.getIntExtra("other_user_id", -1))
        assertEquals("Rina Wulandari", chat.getStringExtra("other_user_name"))
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun whatsAppAndMapsOpenTheirApps() {
        val activity = detail(104)
        activity.findViewById<View>(R.id.btnChatWA).performClick()
        assertEquals(Uri.parse("https://wa.me/6281311112222"), started(activity).data)
        activity.findViewById<View>(R.id.btnChatReceiverWA).performClick()
        assertEquals(Uri.parse("https://wa.me/6281355556666"), started(activity).data)

        activity.findViewById<View>(R.id.btnNavPickup).performClick()
        assertEquals("Aplikasi Google Maps tidak ditemukan", toast())
        val maps = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=-6.23,106.86")).setPackage("com.google.android.apps.maps")
        // Registering a resolver for this exact intent lets the dropoff button start it, where the
        // pickup button above could only show a toast.
        shadowOf(app.packageManager).addResolveInfoForIntent(maps, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "com.google.android.apps.maps"; name = "Maps" }
        })
        activity.findViewById<View>(R.id.btnNavDropoff).performClick()
        assertEquals(Uri.parse("google.navigation:q=-6.23,106.86"), started(activity).data)
    }
}
