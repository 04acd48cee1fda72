package com.example.courierapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.example.courierapp.stub.ApiStandIn
import com.example.courierapp.stub.Request
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs each test against the API stand-in, reset to its seed, with no session saved. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val PHONE = "081234567890"
        const val PASSWORD = "rahasia123"

        val stub: ApiStandIn by lazy {
            // As on a device: Retrofit then delivers its callbacks on the main looper.
            System.setProperty("java.vm.name", "Dalvik")
            ApiStandIn().also {
                val base = "http://127.0.0.1:${it.start()}"
                System.setProperty("courier.api.url", "$base/api/")
                System.setProperty("courier.upload.url", "$base/upload/")
                System.setProperty("courier.route.url", "$base")
            }
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    val session get() = SessionManager(app)

    @Before
    fun resetStandIn() {
        stub.reset()
        // Each test has its own app folder: the process-wide session store starts anew in it, so that
        // no edit left waiting on an earlier test's main looper blocks this one.
        val store = Class.forName("com.example.courierapp.SessionManagerKt").getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        store.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(store, null)
        runBlocking { session.clearSession() }
        // FileProvider keeps the first test's cache folder in a static map; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Logs the seeded courier in through the API, as LoginActivity does. */
    fun logIn(phone: String = PHONE, password: String = PASSWORD) = runBlocking {
        session.saveCourier(ApiClient.getInstance(app).loginDriver(phone, password).execute().body()!!)
    }

    /** Runs the main looper until the condition holds: network replies arrive on other threads. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun called(endpoint: String) = synchronized(stub) { stub.calls.any { it.endsWith("/$endpoint") } }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /** Waits for the activity to start another one, and returns that intent. */
    fun started(activity: Activity, what: String = "an activity"): Intent {
        var intent: Intent? = null
        waitFor(what) { intent = shadowOf(activity).nextStartedActivity; intent != null }
        return intent!!
    }

    /** The row at position, laid out as the list shows it. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Waits for a view that a fragment or a list page adds. */
    fun <T : View> find(activity: Activity, id: Int): T {
        var view: T? = null
        waitFor("view $id") { view = activity.findViewById(id); view != null }
        return view!!
    }

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** A customer's chat message, sent to the stand-in as the customer app does. */
    fun customerSays(customerId: Int, text: String) = synchronized(stub) {
        stub.sendMessage(Request(emptyMap(), mapOf("sender_id" to "$customerId", "receiver_id" to "1", "sender_type" to "customer", "message" to text), emptyMap()))
    }

    /** Picks an entry of the open list dialog, as a tap on it does. */
    fun chooseItem(index: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        val list = (dialog as? androidx.appcompat.app.AlertDialog)?.listView ?: (dialog as android.app.AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses a button of the open dialog. */
    fun pressDialogButton(which: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        ((dialog as? androidx.appcompat.app.AlertDialog)?.getButton(which) ?: (dialog as android.app.AlertDialog).getButton(which)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
