/*
 * Tests RegisterActivity through form, which opens a fresh screen and fills every field, leaving
 * phone, password, confirmation and birth date to each test. The tests press register and check
 * the toast, the started screen and the courier row the stub gains. The last test drives the birth
 * date picker.
 */
package com.example.courierapp

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RegisterActivityTest : AppTest() {

    private fun form(phone: String, password: String = "sandi123", confirm: String = password, birthDate: String = "1990-05-01") =
        open(RegisterActivity::class.java).also {
            it.findViewById<EditText>(R.id.edtName).setText("Joko Susilo")
            it.findViewById<EditText>(R.id.edtPhone).setText(phone)
            it.findViewById<EditText>(R.id.edtPassword).setText(password)
            it.findViewById<EditText>(R.id.edtConfirmPassword).setText(confirm)
            it.findViewById<EditText>(R.id.edtBirthDate).setText(birthDate)
            it.findViewById<EditText>(R.id.edtJenisKelamin).setText("Pria")
            it.findViewById<EditText>(R.id.edtKendaraan).setText("Motor")
            it.findViewById<EditText>(R.id.edtPlatKendaraan).setText("B 7777 JK")
        }

    @Test
    fun newCourierRegistersThenLogsIn() {
        val activity = form("085700001111")
        activity.findViewById<TextView>(R.id.btnRegister).performClick()

        assertEquals(LoginActivity::class.java.name, started(activity, "the login screen").component?.className)
        assertEquals("Registrasi sukses, silakan login", toast())
        assertTrue(activity.isFinishing)
        // The new courier is the last row in stub.couriers, and logging in with the new number and
        // password proves the stub stored them.
        val courier = stub.couriers.last()
        assertEquals("Joko Susilo", courier["name"])
        assertEquals("1990-05-01", courier["birth_date"])
        assertEquals("B 7777 JK", courier["plat_kendaraan"])
        logIn("085700001111", "sandi123")
    }

    @Test
    fun refusalsShowTheirMessage() {
        // PHONE is already registered, so the stub refuses and no screen is started.
        val taken = form(PHONE)
        taken.findViewById<TextView>(R.id.btnRegister).performClick()
        waitFor("the refusal") { toast() == "Nomor HP sudah terdaftar" }
        assertNull(shadowOf(taken).nextStartedActivity)

        // From here the refusals come from the screen itself. Clearing calls lets the last check
        // prove that register_courier.php was never asked.
        stub.calls.clear()
        form("085700002222", confirm = "lain123").findViewById<TextView>(R.id.btnRegister).performClick()
        assertEquals("Password tidak cocok", toast())
        form("085700002222", birthDate = "").findViewById<TextView>(R.id.btnRegister).performClick()
        assertEquals("Nama, Phone, Password, dan Tanggal Lahir wajib diisi", toast())
        assertFalse(called("register_courier.php"))
    }

    @Test
    fun birthDatePickerKeepsAgesFrom17To65() {
        val activity = open(RegisterActivity::class.java)
        val birthDate = activity.findViewById<EditText>(R.id.edtBirthDate)
        fun pick(yearsAgo: Int) {
            birthDate.performClick()
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            // The picked date is 1 January of the year that lies yearsAgo back from now.
            val year = Calendar.getInstance().get(Calendar.YEAR) - yearsAgo
            picker.updateDate(year, Calendar.JANUARY, 1)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // 10 years is under 17 and 70 is over 65, so each shows a toast and leaves the field
        // empty. 30 years is kept and written as that year followed by -01-01.
        pick(10)
        assertEquals("Usia minimal untuk mendaftar adalah 17 tahun", toast())
        assertEquals("", birthDate.text.toString())
        pick(70)
        assertEquals("Usia maksimal untuk mendaftar adalah 65 tahun", toast())
        assertEquals("", birthDate.text.toString())
        pick(30)
        assertEquals("${Calendar.getInstance().get(Calendar.YEAR) - 30}-01-01", birthDate.text.toString())
    }
}
