/*
 * Checks the bottom navigation of MainActivity and the notification entry into it. shown reads
 * whichever fragment currently fills the container, so each step can check both the fragment type
 * and a view showing that its data arrived.
 */
package com.example.courierapp

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun bottomNavigationShowsEachTab() {
        logIn()
        val main = open(MainActivity::class.java)
        // A lambda, so each call looks up the fragment afresh after a tab change.
        val shown = { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) }
        assertTrue(shown() is HomeFragment)
        waitFor("the greeting") { main.findViewById<TextView>(R.id.tvGreeting).text == "Halo, Andi Pratama" }

        // Each tab is left only once its data has loaded.
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Each pair holds a menu item id and a check that its fragment is shown with its data
        // loaded. The walk ends back on home, so re-entering home is covered too, with the
        // assigned-orders call as the sign that it loaded.
        for ((item, loaded) in listOf(R.id.nav_history to { shown() is HistoryFragment && main.findViewById<RecyclerView>(R.id.rvHistory)?.adapter != null },
                R.id.nav_message to { shown() is MessageFragment && main.findViewById<View>(R.id.llEmptyMessage).visibility == View.VISIBLE },
                R.id.nav_wallet to { shown() is WalletFragment && main.findViewById<View>(R.id.incomeChart).visibility == View.VISIBLE },
                R.id.nav_home to { shown() is HomeFragment && called("get_assigned_orders_courier.php") })) {
            nav.findViewById<View>(item).performClick()
            waitFor("tab $item") { loaded() }
        }
    }

    @Test
    fun notificationOpensOnMessages() {
        logIn()
        // The notification_type extra info makes the activity start on the messages tab and mark
        // it selected in the navigation.
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("notification_type", "info"))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is MessageFragment)
        assertEquals(R.id.nav_message, main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
    }
}
