/*
 * Drives the chat screen under Robolectric against the shared stub server. Each test opens
 * ChatActivity with extras naming the other user, and sometimes the courier or the chat. It then
 * acts on the screen's views and waits for the message list, or for the stub's recorded messages,
 * uploads and calls, to show the result. Sending needs logIn first. The last test skips logIn to
 * check that the screen closes itself with a toast.
 */
package com.example.courierapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ChatActivityTest : AppTest() {

    /**
     * Builds an explicit ChatActivity intent, applies the caller's extras to it and hands it to
     * open, so each test states only the extras that matter to it.
     */
    private fun chat(extras: Intent.() -> Unit) = open(ChatActivity::class.java, Intent(app, ChatActivity::class.java).apply(extras))

    /**
     * Copies the stub's message list while holding the stub's monitor. Assertions then index into
     * a fixed snapshot instead of a list that may still be changing.
     */
    private fun messages() = synchronized(stub) { stub.messages.toList() }

    @Test
    fun courierChatsWithTheCustomerOfAnOrder() {
        customerSays(3, "Sudah di mana?")
        logIn()
        // No chat_id extra is given here, so the screen has to find the chat by the courier and
        // the other user. The check that get_chat_id.php was called confirms this.
        val activity = chat { putExtra("courier_id", 1); putExtra("other_user_id", 3); putExtra("other_user_name", "Rina Wulandari") }
        val list = activity.findViewById<RecyclerView>(R.id.rvMessages)
        waitFor("the customer's message") { list.adapter?.itemCount == 1 }
        assertTrue(called("get_chat_id.php"))
        assertEquals("Sudah di mana?", text(row(list, 0), R.id.tvMessageLeft))
        // The time column must show the hour and minute part of the stored created_at, which is
        // characters 11 through 15 of that string.
        assertEquals(messages()[0]["created_at"].toString().substring(11, 16), text(row(list, 0), R.id.tvTimeLeft))

        activity.findViewById<EditText>(R.id.edtMessage).setText("Saya di depan")
        activity.findViewById<View>(R.id.btnSend).performClick()
        waitFor("the sent message") { list.adapter?.itemCount == 2 }
        assertEquals("Saya di depan", text(row(list, 1), R.id.tvMessageRight))
        // A sent message appears on the right side of the list. The stub stores it with
        // sender_type courier, and the input field is emptied after the send.
        assertEquals("courier", messages()[1]["sender_type"])
        assertEquals("", activity.findViewById<EditText>(R.id.edtMessage).text.toString())

        // Child 1 of the quick-message row is the second preset. Tapping it sends its text at
        // once, without touching the input, and adds the third message.
        activity.findViewById<LinearLayout>(R.id.layoutQuickMessages).getChildAt(1).performClick()
        waitFor("the quick message") { list.adapter?.itemCount == 3 }
        assertEquals("Sesuai titik yah kak.", messages()[2]["message"])

        activity.findViewById<View>(R.id.btnAttach).performClick()
        // Item 1 of the attach chooser asks for a picture from the gallery. The test answers that
        // request with a file URI pointing to 512 bytes written into the cache directory.
        chooseItem(1)
        val request = shadowOf(activity).nextStartedActivityForResult
        val photo = File(app.cacheDir, "galeri.jpg").apply { writeBytes(ByteArray(512) { 7 }) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the picture") { list.adapter?.itemCount == 4 }
        assertEquals("[Gambar]", text(row(list, 3), R.id.tvMessageRight))
        // The upload is stored under chat/ followed by the image name the stub saved with the
        // message. The uploaded file and the message row must therefore agree on that name.
        assertTrue(stub.uploads.containsKey("chat/${messages()[3]["image"]}"))

        customerSays(3, "Oke, saya turun")
        // Advancing the main looper by five seconds lets the screen's periodic fetch pick up the
        // new customer message without any user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("the next poll") { list.adapter?.itemCount == 5 }
        assertEquals("Oke, saya turun", text(row(list, 4), R.id.tvMessageLeft))
    }

    @Test
    fun cameraPhotoIsSentWhenTheScreenWasRecreatedMeanwhile() {
        logIn()
        // Built with a controller instead of open so the activity can be recreated while the
        // camera request is still waiting for its result.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("other_user_id", 3)).setup()
        chat.get().findViewById<View>(R.id.btnAttach).performClick()
        chooseItem(0)
        val camera = shadowOf(chat.get()).nextStartedActivityForResult
        // The camera intent carries an output URI. Writing bytes to the cache file named by its
        // last path segment plays the camera's part.
        File(app.cacheDir, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment!!).writeBytes(ByteArray(512) { 7 })
        // Recreation replaces the activity instance, so the camera result reaches a new instance.
        // That instance must still find the photo written for the old one.
        chat.recreate()
        // A set adapter shows that the new instance has finished loading before the result is
        // delivered to it.
        waitFor("the courier") { chat.get().findViewById<RecyclerView>(R.id.rvMessages).adapter != null }
        shadowOf(chat.get()).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitFor("the picture") { messages().any { it["image"] != null } }
    }

    @Test
    fun chatFromTheListUsesItsIdAndBlankTextIsNotSent() {
        customerSays(2, "Halo kurir")
        // single() also checks that customerSays created exactly one chat, whose id is then passed
        // to the screen.
        val chatId = stub.chats.single()["id"]
        logIn()
        val activity = chat { putExtra("chat_id", (chatId as Number).toInt()); putExtra("other_user_id", 2); putExtra("other_user_name", "Budi Hartono") }
        waitFor("the messages") { activity.findViewById<RecyclerView>(R.id.rvMessages).adapter?.itemCount == 1 }
        // When the chat_id extra is given, the screen must use it and never look the chat up.
        assertFalse(called("get_chat_id.php"))

        activity.findViewById<EditText>(R.id.edtMessage).setText("   ")
        activity.findViewById<View>(R.id.btnSend).performClick()
        // Idling the main looper runs everything the click posted. If a whitespace-only message
        // were sent, send_message.php would already show up in the call record.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(called("send_message.php"))
    }

    @Test
    fun withoutASessionTheChatCloses() {
        val activity = chat { putExtra("other_user_id", 3) }
        // No logIn comes before this test, so there is no session and the screen must finish
        // itself and explain why in a toast.
        waitFor("the close") { activity.isFinishing }
        assertEquals("Sesi berakhir, silakan login kembali", toast())
    }
}
