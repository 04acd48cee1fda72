/*
 * Each tab selection builds a new fragment that replaces whatever is in fragmentContainer, so a
 * tab's state is not kept across switches. Setting selectedItemId fires the listener, and that is
 * what loads the first fragment.
 */
package com.example.courierapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Hosts the four tabs. Opened from a notification (a "notification_type" extra), it starts on
 * Messages.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        bottomNav.setOnItemSelectedListener { item ->
            val fragment: Fragment = when (item.itemId) {
                R.id.nav_history -> HistoryFragment()
                R.id.nav_message -> MessageFragment()
                R.id.nav_wallet -> WalletFragment()
                else -> HomeFragment()
            }
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
            // Returning true marks the tapped item as selected.
            true
        }
        // After recreation the FragmentManager restores the shown fragment, so the tab is picked
        // only on a fresh start.
        if (savedInstanceState == null) {
            bottomNav.selectedItemId = if (intent.hasExtra("notification_type")) R.id.nav_message else R.id.nav_home
        }
    }
}
