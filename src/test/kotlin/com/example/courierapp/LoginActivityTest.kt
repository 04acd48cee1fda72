package com.example.courierapp

import android.widget.Button
import android.widget.EditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {

    @Test
    fun courierLogsInAndLandsOnMain() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edtPhone).setText(PHONE)
        activity.findViewById<EditText>(R.id.edtPassword).setText(PASSWORD)
        activity.findViewById<Button>(R.id.btnLogin).performClick()

        waitFor("MainActivity") { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertTrue(activity.isFinishing)
        runBlocking {
            assertEquals(1, session.getCourierId())
            assertTrue(session.getIsLoggedIn())
        }
    }
}
