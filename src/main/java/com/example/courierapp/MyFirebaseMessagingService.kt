/*
 * Receives Firebase data messages for the courier and turns each one into in-app broadcasts, an
 * optional activity launch and a system notification. onMessageReceived reads type, title and
 * message from the data map and sorts the type into order, chat or other. It sends the matching
 * broadcast, then always sends a badge update and passes the same data to sendNotification.
 * sendNotification derives the intent, channel, sound, icon and notification ID from the same
 * order-type test, so both order lists must match. onNewToken sends a refreshed token to the
 * server for the logged-in courier.
 */
package com.example.courierapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * These are broadcast actions sent within the app process, and a receiver only gets them if it
     * registers for these exact strings.
     */
    companion object {
        const val ACTION_NEW_ORDER  = "com.example.courierapp.NEW_ORDER"
        const val ACTION_NEW_CHAT   = "com.example.courierapp.NEW_CHAT"
        const val ACTION_UPDATE_BADGE = "com.example.courierapp.UPDATE_BADGE"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data    = remoteMessage.data
        // A missing type becomes an empty string, which matches neither branch below, so only the
        // badge broadcast and a notification with the default icon follow.
        val type    = data["type"]    ?: ""
        // The defaults keep the notification from showing blank text when the sender leaves out
        // title or message.
        val title   = data["title"]   ?: "Notifikasi"
        val message = data["message"] ?: "Ada pesan baru"

        Log.d("FCM_SERVICE", "Pesan Masuk: $title - Type: $type")

        // This is an exact, case-sensitive match: "food" counts as an order, but "Food" does not
        // and gets the non-order notification.
        val isOrderType = listOf("ride", "car", "food", "shop", "send", "new_order").contains(type)

        when {
            isOrderType -> {
                // The order broadcast carries no extras and only signals listeners.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_NEW_ORDER))
                val intent = Intent(this, IncomingOrderActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    // Keys that are absent from the payload are put as null strings, so the
                    // receiving activity can see null for any of these order fields.
                    putExtra("order_id",        data["order_id"])
                    putExtra("order_type",      type)
                    putExtra("pickup_address",  data["pickup_address"])
                    putExtra("nama_pengirim",   data["nama_pengirim"])
                    putExtra("nama_penerima",   data["nama_penerima"])
                    putExtra("dropoff_address", data["dropoff_address"])
                    putExtra("driver_net",      data["driver_net"])
                    putExtra("payment_method",  data["payment_method"])
                }
                // A start from the background can be blocked without throwing, so execution always
                // falls through to the badge update and the full-screen notification below.
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e("FCM_SERVICE", "Gagal memunculkan popup: ${e.message}")
                }
            }
            // Chat messages only notify in-app listeners here and pass the chat id and sender id
            // along.
            type == "chat" -> {
                val chatIntent = Intent(ACTION_NEW_CHAT).apply {
                    putExtra("chat_id",   data["chat_id"])
                    putExtra("sender_id", data["sender_id"])
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(chatIntent)
            }
        }

        // This is sent for every message, whatever its type, after the type-specific broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_UPDATE_BADGE))
        sendNotification(title, message, type, data)
    }

    private fun sendNotification(title: String, messageBody: String, type: String, data: Map<String, String>) {
        // The type is tested again against the same list as in onMessageReceived, and a type added
        // to only one list would be handled inconsistently.
        val isOrderType = listOf("ride", "car", "food", "shop", "send", "new_order").contains(type)

        // The order intent repeats the extras of the popup launch, so the full-screen notification
        // opens the same order. Other types open MainActivity with only the type.
        val intent = if (isOrderType) {
            Intent(this, IncomingOrderActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("order_id",        data["order_id"])
                putExtra("order_type",      type)
                putExtra("pickup_address",  data["pickup_address"])
                putExtra("nama_pengirim",   data["nama_pengirim"])
                putExtra("nama_penerima",   data["nama_penerima"])
                putExtra("dropoff_address", data["dropoff_address"])
                putExtra("driver_net",      data["driver_net"])
                putExtra("payment_method",  data["payment_method"])
            }
        } else {
            Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra("notification_type", type)
            }
        }

        // The request code comes from the clock, so each notification usually gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT only overwrites an earlier one's extras when the
        // truncated values collide. Android 12 and later require a mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // There are two fixed channels. For example, "send" goes to order_v22_high with the
        // ringtone, and "chat" goes to chat_v22_high with the notification sound.
        val channelId = if (isOrderType) "order_v22_high" else "chat_v22_high"
        val soundUri  = RingtoneManager.getDefaultUri(if (isOrderType) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION)

        // "new_order" counts as an order but has no entry here, so it falls back to ic_orders like
        // an unknown type.
        val iconRes = when (type) {
            "ride"  -> R.drawable.ic_menu_ride
            "food"  -> R.drawable.ic_menu_food
            "send"  -> R.drawable.ic_menu_send
            "shop"  -> R.drawable.ic_menu_shop
            "car"   -> R.drawable.ic_menu_car
            "chat"  -> R.drawable.ic_chat
            else    -> R.drawable.ic_orders
        }

        // On Android 8 and later the channel's sound, vibration, lights and importance govern
        // delivery. These builder settings apply on older versions.
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(iconRes)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setAutoCancel(true)
            .setSound(soundUri)
            .setVibrate(longArrayOf(1000, 1000, 1000))
            .setLights(Color.RED, 3000, 3000)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        if (isOrderType) {
            // Orders get a full-screen intent, with high priority, instead of a content intent,
            // and they use the call category.
            notificationBuilder.setFullScreenIntent(pendingIntent, true)
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL)
        } else {
            notificationBuilder.setContentIntent(pendingIntent)
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel is created on every notification. Once an ID exists, the system keeps its
        // original sound, vibration and importance, so changes here only reach new installs or a
        // new channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = if (isOrderType) "Layanan Pesanan" else "Pesan Masuk"
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
                enableLights(true); lightColor = Color.RED
                enableVibration(true); lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                val audioAttr = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(if (isOrderType) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                setSound(soundUri, audioAttr)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Orders share ID 1001, so a new order replaces the previous order notification. Other
        // types take a clock-derived ID, so each one stays separate.
        val notificationId = if (isOrderType) 1001 else System.currentTimeMillis().toInt()
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // A null stored courier id becomes 0 and skips the upload, so a token that refreshes while
        // no courier is stored is not sent from here.
        val sessionManager = SessionManager(applicationContext)
        // The session lookup runs on the IO dispatcher, and enqueue sends the request
        // asynchronously.
        CoroutineScope(Dispatchers.IO).launch {
            val courierId = sessionManager.getCourierId() ?: 0
            if (courierId != 0) {
                ApiClient.getInstance(this@MyFirebaseMessagingService)
                    .updateFcmToken(courierId, token)
                    .enqueue(object : Callback<BasicResponse> {
                        override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {}
                        override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
                    })
            }
        }
    }
}
