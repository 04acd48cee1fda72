package com.example.courierapp

import android.content.Intent
import android.view.View
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileActivityTest : AppTest() {

    @Test
    fun logOutClearsTheSessionForGood() {
        logIn()
        val profile = open(ProfileActivity::class.java)
        profile.findViewById<View>(R.id.btnLogout).performClick()

        val login = started(profile, "the login screen")
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(profile.isFinishing)
        runBlocking {
            assertFalse(session.getIsLoggedIn())
            assertNull(session.getCourierId())
        }
    }
}
