package com.example.courierapp

import android.content.Intent
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun bottomNavigationShowsEachTab() {
        logIn()
        val main = open(MainActivity::class.java)
        val shown = { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) }
        assertTrue(shown() is HomeFragment)
        waitFor("the greeting") { main.findViewById<TextView>(R.id.tvGreeting).text == "Halo, Andi Pratama" }

        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
        for ((item, type) in listOf(R.id.nav_history to HistoryFragment::class.java, R.id.nav_message to MessageFragment::class.java,
                R.id.nav_wallet to WalletFragment::class.java, R.id.nav_home to HomeFragment::class.java)) {
            nav.findViewById<android.view.View>(item).performClick()
            waitFor("tab $item") { type.isInstance(shown()) }
        }
    }

    @Test
    fun notificationOpensOnMessages() {
        logIn()
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("notification_type", "info"))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is MessageFragment)
        assertEquals(R.id.nav_message, main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId)
    }
}
