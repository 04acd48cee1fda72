/*
 * Feeds data messages straight to MyFirebaseMessagingService.onMessageReceived and checks how each
 * type is handled. An order starts IncomingOrderActivity and also posts a full-screen
 * notification. A chat is broadcast and notified. Other types get a notification that opens
 * MainActivity. A new token is stored on the server for the logged-in courier. Local broadcasts
 * are collected in broadcasts, and notifications are read back from the NotificationManager
 * shadow.
 */
package com.example.courierapp

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MyFirebaseMessagingServiceTest : AppTest() {

    /**
     * Every local broadcast received for the order and chat actions is added here for the tests to
     * inspect after receive.
     */
    private val broadcasts = mutableListOf<Intent>()
    /**
     * Set up on first use, and the same service instance is reused by every call within one test.
     */
    private val service by lazy { Robolectric.setupService(MyFirebaseMessagingService::class.java) }
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Registers a receiver for both actions and delivers a message built from the key-value pairs.
     * It then idles the main looper so the broadcasts and other posted work have run before the
     * test checks them.
     */
    private fun receive(vararg data: Pair<String, String>) {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent) }
        }, IntentFilter().apply { addAction(MyFirebaseMessagingService.ACTION_NEW_ORDER); addAction(MyFirebaseMessagingService.ACTION_NEW_CHAT) })
        service.onMessageReceived(RemoteMessage.Builder("courier@fcm").setData(mapOf(*data)).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun orderMessageOpensTheIncomingOrder() {
        // The order data carries its type, id, pickup, fee and payment method, and the pop-up must
        // receive them as string extras.
        receive("type" to "food", "order_id" to "103", "pickup_address" to "Warung Sate Pak Kumis", "driver_net" to "10000", "payment_method" to "tunai")
        assertEquals(MyFirebaseMessagingService.ACTION_NEW_ORDER, broadcasts.single().action)
        val popup = shadowOf(app).nextStartedActivity
        assertEquals(IncomingOrderActivity::class.java.name, popup.component?.className)
        assertEquals("103", popup.getStringExtra("order_id"))
        assertEquals("food", popup.getStringExtra("order_type"))
        assertEquals("10000", popup.getStringExtra("driver_net"))
        // A start from the background can be blocked, so the order is also posted full-screen.
        assertEquals("103", shadowOf(notifications.single().fullScreenIntent).savedIntent.getStringExtra("order_id"))
    }

    @Test
    fun chatAndOtherMessagesAreNotified() {
        receive("type" to "chat", "title" to "Siti", "message" to "Sudah dekat?", "chat_id" to "4", "sender_id" to "1")
        // The chat broadcast carries sender_id from the message data, and the notification takes
        // its title from the title field.
        assertEquals("1", broadcasts.single { it.action == MyFirebaseMessagingService.ACTION_NEW_CHAT }.getStringExtra("sender_id"))
        assertEquals("Siti", shadowOf(notifications.single()).contentTitle)

        receive("type" to "info", "title" to "Info", "message" to "Ada pembaruan")
        val info = notifications.single { shadowOf(it).contentTitle == "Info" }
        // The content intent's saved Intent shows which activity the notification opens and with
        // which extras.
        val opens = shadowOf(info.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        assertEquals("info", opens.getStringExtra("notification_type"))
    }

    @Test
    fun newTokenIsStoredForTheCourier() {
        logIn()
        // The token is stored only after logIn, so the stub's record for courier 1 is the place to
        // check.
        service.onNewToken("token-abc")
        waitFor("the token on the server") { stub.courier(1)!!["fcm_token"] == "token-abc" }
    }
}
