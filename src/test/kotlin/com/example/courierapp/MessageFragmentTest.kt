/*
 * Tests the messages tab of MainActivity, opened with the notification_type chat extra. It covers
 * the chat list, the notification list on the second tab, and the empty and failure texts the two
 * tabs share. Tests seed the stub with customer messages, notifications or a new courier, then
 * wait for rows or for the shared empty-state title. The failure test stops the stub server and
 * restarts it on the same port in a finally block.
 */
package com.example.courierapp

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MessageFragmentTest : AppTest() {

    private fun messagesTab() = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("notification_type", "chat"))

    @Test
    fun chatListShowsEachChatAndOpensIt() {
        // Two messages in one chat make a single row that shows the last message and an unread
        // count of 2.
        customerSays(3, "Sudah di mana?")
        customerSays(3, "Halo?")
        logIn()
        val main = messagesTab()
        val list = main.findViewById<RecyclerView>(R.id.rvChats)
        waitFor("the chats") { list.adapter?.itemCount == 1 }
        val chat = row(list, 0)
        assertEquals("Rina Wulandari", text(chat, R.id.tvUserName))
        assertEquals("Halo?", text(chat, R.id.tvLastMessage))
        // As on the chat screen, the time is characters 11 through 15 of the last message's
        // created_at.
        assertEquals(stub.messages.last()["created_at"].toString().substring(11, 16), text(chat, R.id.tvChatTime))
        assertEquals("2", text(chat, R.id.tvUnreadCount))

        chat.performClick()
        val opened = started(main, "the chat")
        assertEquals(ChatActivity::class.java.name, opened.component?.className)
        // The opened chat carries the chat's id, the other user's id and the other user's name, so
        // ChatActivity can skip looking the chat up.
        assertEquals((stub.chats.single()["id"] as Number).toInt(), opened.getIntExtra("chat_id", -1))
        assertEquals(3, opened.getIntExtra("other_user_id", -1))
        assertEquals("Rina Wulandari", opened.getStringExtra("other_user_name"))
    }

    @Test
    fun notificationsShowTheirTypeAndAreReadOnTap() {
        logIn()
        val main = messagesTab()
        main.findViewById<TabLayout>(R.id.tabLayoutMessage).getTabAt(1)!!.select()
        val list = main.findViewById<RecyclerView>(R.id.rvNotifications)
        waitFor("the notifications") { list.adapter?.itemCount == 3 }
        val system = row(list, 0)
        assertEquals("Pemeliharaan sistem", text(system, R.id.tvNotifTitle))
        // Each notification type has its own icon resource, checked here through the drawable's
        // recorded resource id.
        assertEquals(R.drawable.ic_system, shadowOf(system.findViewById<ImageView>(R.id.ivNotifIcon).drawable).createdFromResId)
        assertEquals(R.drawable.ic_menu_ride, shadowOf(row(list, 1).findViewById<ImageView>(R.id.ivNotifIcon).drawable).createdFromResId)
        // Row 2 is already read, so its unread dot is hidden from the start.
        assertEquals(View.GONE, row(list, 2).findViewById<View>(R.id.viewUnreadDot).visibility)

        assertEquals(View.VISIBLE, system.findViewById<View>(R.id.viewUnreadDot).visibility)
        system.performClick()
        waitFor("the read mark") { row(list, 0).findViewById<View>(R.id.viewUnreadDot).visibility == View.GONE }
        // Tapping the row must also mark notification 3 read on the stub. Ids there are compared
        // as Long.
        assertEquals(1, stub.notifications.single { it["id"] == 3L }["is_read"])
    }

    @Test
    fun emptyAndFailureStates() {
        // Courier 2 has no chats or notifications in the stub, so both tabs land on their empty
        // titles.
        synchronized(stub) { stub.couriers.add(mutableMapOf("id" to 2, "name" to "Baru", "phone" to "085711112222", "password" to "baru123")) }
        logIn("085711112222", "baru123")
        val main = messagesTab()
        val title = main.findViewById<TextView>(R.id.tvEmptyTitle)
        waitFor("no chats") { title.text == "Belum ada obrolan aktif" }
        main.findViewById<TabLayout>(R.id.tabLayoutMessage).getTabAt(1)!!.select()
        waitFor("no notifications") { title.text == "Belum ada notifikasi baru" }

        // The port is read from the courier.api.url property so the stub can come back on the
        // address the app still uses.
        val port = URI(System.getProperty("courier.api.url")).port
        stub.stop()
        // Restarting in finally keeps the stub running for later tests even when one of these
        // waits fails.
        try {
            main.findViewById<TabLayout>(R.id.tabLayoutMessage).getTabAt(0)!!.select()
            waitFor("the chat failure") { title.text == "Gagal memuat chat" }
            main.findViewById<TabLayout>(R.id.tabLayoutMessage).getTabAt(1)!!.select()
            waitFor("the notification failure") { title.text == "Gagal memuat notifikasi" }
        } finally {
            stub.start(port)
        }
    }
}
