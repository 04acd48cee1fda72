/*
 * Covers LoginActivity: the launcher entry, a login that stores the session and moves to
 * MainActivity, refused and blank logins, the shortcut for an existing session, and the
 * forgot-password request. loginScreen opens the screen and fills both fields, leaving the button
 * tap to each test. Results are read from the started intent, the latest toast, the stub's call
 * record and the session store. The session store's suspend and Flow reads are wrapped in
 * runBlocking.
 */
package com.example.courierapp

import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class LoginActivityTest : AppTest() {

    private fun loginScreen(phone: String, password: String) = open(LoginActivity::class.java).also {
        it.findViewById<EditText>(R.id.edtPhone).setText(phone)
        it.findViewById<EditText>(R.id.edtPassword).setText(password)
    }

    @Test
    fun launcherIntentOpensTheLoginFields() {
        // The manifest's launcher intent for the package must resolve to LoginActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component?.className)
        val activity = open(LoginActivity::class.java, launch)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.edtPhone).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.edtPassword).visibility)
    }

    @Test
    fun courierLogsInAndLandsOnMain() {
        val activity = loginScreen(PHONE, PASSWORD)
        activity.findViewById<TextView>(R.id.btnLogin).performClick()

        // A successful login starts MainActivity and finishes the login screen.
        assertEquals(MainActivity::class.java.name, started(activity, "MainActivity").component?.className)
        assertTrue(activity.isFinishing)
        runBlocking {
            // The session must hold the courier's id and phone and be marked logged in.
            assertEquals(1, session.getCourierId())
            assertEquals("081234567890", session.courierPhone.first())
            assertTrue(session.getIsLoggedIn())
        }
        // The request body, password included, stays out of the device log.
        assertTrue(ShadowLog.getLogs().none { PASSWORD in it.msg })
    }

    @Test
    fun refusedLoginsStayOnTheLoginScreen() {
        val wrong = loginScreen(PHONE, "salah")
        wrong.findViewById<TextView>(R.id.btnLogin).performClick()
        waitFor("the refusal") { toast() == "Password salah" }
        // A refused login starts nothing and leaves the session logged out.
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertFalse(runBlocking { session.getIsLoggedIn() })

        // Clearing the stub's call record means the next check sees only calls made by the blank
        // attempt.
        stub.calls.clear()
        // A password of spaces counts as empty and is refused on the device, before any request.
        val empty = loginScreen(PHONE, "  ")
        empty.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals("Nomor HP dan password wajib diisi", toast())
        assertFalse(called("login_courier.php"))
    }

    @Test
    fun loggedInCourierGoesStraightToMain() {
        logIn()
        val activity = open(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, started(activity, "MainActivity").component?.className)
    }

    @Test
    fun forgotPasswordSendsThePhoneAndShowsTheReply() {
        // With an empty phone field the request is refused on the device and
        // forgot_password_courier.php is never called.
        val activity = loginScreen("", "")
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        assertEquals("Isi nomor HP terlebih dahulu", toast())
        assertFalse(called("forgot_password_courier.php"))

        activity.findViewById<EditText>(R.id.edtPhone).setText(PHONE)
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        waitFor("the reply") { toast() == "Tautan atur ulang kata sandi dikirim ke WhatsApp $PHONE" }

        // An unregistered number reaches the server, and its refusal is shown as a toast.
        activity.findViewById<EditText>(R.id.edtPhone).setText("089999999999")
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        waitFor("the refusal") { toast() == "Nomor HP tidak terdaftar" }
    }
}
