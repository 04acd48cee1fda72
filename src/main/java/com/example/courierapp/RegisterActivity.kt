/*
 * Collects a courier's registration form and submits it to the server. onCreate binds every view
 * and wires the dropdowns and click handlers, so it must run before any handler fires. The date
 * pickers write yyyy-MM-dd text into their fields, and the birth date picker rejects ages outside
 * 17 to 65. registerDriver checks the required fields and sends everything in one asynchronous
 * call. On success it opens LoginActivity and closes this screen; otherwise it shows the server's
 * message or the HTTP code.
 */
package com.example.courierapp

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    private lateinit var edtName: TextInputEditText
    private lateinit var edtPhone: TextInputEditText
    private lateinit var edtPassword: TextInputEditText
    private lateinit var edtConfirmPassword: TextInputEditText
    private lateinit var edtNIK: TextInputEditText
    private lateinit var edtBirthDate: TextInputEditText
    private lateinit var edtJenisKelamin: AutoCompleteTextView
    private lateinit var edtEmail: TextInputEditText
    private lateinit var edtAlamatKTP: TextInputEditText
    private lateinit var edtKendaraan: AutoCompleteTextView
    private lateinit var edtMerekKendaraan: TextInputEditText
    private lateinit var edtTipeKendaraan: TextInputEditText
    private lateinit var edtTahunKendaraan: TextInputEditText
    private lateinit var edtPlatKendaraan: TextInputEditText
    private lateinit var edtNoSIM: TextInputEditText
    private lateinit var edtTanggalBerakhirSIM: TextInputEditText
    private lateinit var btnRegister: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        edtName = findViewById(R.id.edtName)
        edtPhone = findViewById(R.id.edtPhone)
        edtPassword = findViewById(R.id.edtPassword)
        edtConfirmPassword = findViewById(R.id.edtConfirmPassword)
        edtNIK = findViewById(R.id.edtNIK)
        edtBirthDate = findViewById(R.id.edtBirthDate)
        edtJenisKelamin = findViewById(R.id.edtJenisKelamin)
        edtEmail = findViewById(R.id.edtEmail)
        edtAlamatKTP = findViewById(R.id.edtAlamatKTP)
        edtKendaraan = findViewById(R.id.edtKendaraan)
        edtMerekKendaraan = findViewById(R.id.edtMerekKendaraan)
        edtTipeKendaraan = findViewById(R.id.edtTipeKendaraan)
        edtTahunKendaraan = findViewById(R.id.edtTahunKendaraan)
        edtPlatKendaraan = findViewById(R.id.edtPlatKendaraan)
        edtNoSIM = findViewById(R.id.edtNoSIM)
        edtTanggalBerakhirSIM = findViewById(R.id.edtTanggalBerakhirSIM)
        btnRegister = findViewById(R.id.btnRegister)

        // Adapters supply the dropdown choices; the chosen label text itself, such as Pria or
        // Motor, is what registerDriver later reads and sends.
        val jenisKelaminList = listOf("Pria", "Wanita")
        val adapterJK = ArrayAdapter(this, android.R.layout.simple_list_item_1, jenisKelaminList)
        edtJenisKelamin.setAdapter(adapterJK)

        val kendaraanList = listOf("Motor", "Mobil", "Roda 3")
        val adapterKendaraan = ArrayAdapter(this, android.R.layout.simple_list_item_1, kendaraanList)
        edtKendaraan.setAdapter(adapterKendaraan)

        edtBirthDate.setOnClickListener { showDatePickerForBirthDate() }
        edtTanggalBerakhirSIM.setOnClickListener { showDatePickerForSim() }
        btnRegister.setOnClickListener { registerDriver() }
    }

    /**
     * Opens on today's date with no minimum or maximum, and writes the chosen expiry date into its
     * field without further checks.
     */
    private fun showDatePickerForSim() {
        val cal = java.util.Calendar.getInstance()
        val year = cal.get(java.util.Calendar.YEAR)
        val month = cal.get(java.util.Calendar.MONTH)
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
        val picker = DatePickerDialog(
            this,
            { _, y, m, d ->
                val date = String.format("%04d-%02d-%02d", y, m + 1, d)
                edtTanggalBerakhirSIM.setText(date)
            },
            year, month, day
        )
        picker.show()
    }

    private fun showDatePickerForBirthDate() {
        val cal = java.util.Calendar.getInstance()
        val year = cal.get(java.util.Calendar.YEAR)
        val month = cal.get(java.util.Calendar.MONTH)
        val day = cal.get(java.util.Calendar.DAY_OF_MONTH)
        val picker = DatePickerDialog(
            this,
            { _, y, m, d ->
                val pickedCal = java.util.Calendar.getInstance()
                pickedCal.set(y, m, d)
                val nowCal = java.util.Calendar.getInstance()
                // Age is the year difference, minus one when today's day of year is still before
                // the birth day of year: a gap of 20 with today at day 150 and birth at day 200
                // gives 19.
                var age = nowCal.get(java.util.Calendar.YEAR) - pickedCal.get(java.util.Calendar.YEAR)
                // Not yet had this year's birthday
                if (nowCal.get(java.util.Calendar.DAY_OF_YEAR) < pickedCal.get(java.util.Calendar.DAY_OF_YEAR)) {
                    age--
                }
                // Both limits are inclusive, so ages 17 and 65 pass; a rejected pick only shows a
                // toast and leaves the field's earlier text unchanged.
                if (age < 17) {
                    Toast.makeText(this, "Usia minimal untuk mendaftar adalah 17 tahun", Toast.LENGTH_LONG).show()
                } else if (age > 65) {
                    Toast.makeText(this, "Usia maksimal untuk mendaftar adalah 65 tahun", Toast.LENGTH_LONG).show()
                } else {
                    val date = String.format("%04d-%02d-%02d", y, m + 1, d)
                    edtBirthDate.setText(date)
                }
            },
            year, month, day
        )
        // Caps the selectable date at now, so the year difference above is never negative.
        picker.datePicker.maxDate = System.currentTimeMillis()
        picker.show()
    }

    /**
     * Every field is trimmed before use, and only name, phone, both passwords and birth date must
     * be non-empty; the remaining fields may be sent as empty strings.
     */
    private fun registerDriver() {
        val name = edtName.text.toString().trim()
        val phone = edtPhone.text.toString().trim()
        val password = edtPassword.text.toString().trim()
        val confirmPassword = edtConfirmPassword.text.toString().trim()
        val nik = edtNIK.text.toString().trim()
        val birthdate = edtBirthDate.text.toString().trim()
        val jenisKelamin = edtJenisKelamin.text.toString().trim()
        val email = edtEmail.text.toString().trim()
        val alamatKTP = edtAlamatKTP.text.toString().trim()
        val kendaraan = edtKendaraan.text.toString().trim()
        val merekKendaraan = edtMerekKendaraan.text.toString().trim()
        val tipeKendaraan = edtTipeKendaraan.text.toString().trim()
        val tahunKendaraan = edtTahunKendaraan.text.toString().trim()
        val platKendaraan = edtPlatKendaraan.text.toString().trim()
        val noSIM = edtNoSIM.text.toString().trim()
        val tanggalBerakhirSIM = edtTanggalBerakhirSIM.text.toString().trim()

        if (name.isEmpty() || phone.isEmpty() || password.isEmpty() || confirmPassword.isEmpty() || birthdate.isEmpty()) {
            Toast.makeText(this, "Nama, Phone, Password, dan Tanggal Lahir wajib diisi", Toast.LENGTH_SHORT).show()
            return
        }
        // The comparison uses the trimmed values, so passwords differing only in outer spaces
        // match, and the trimmed password is what gets sent.
        if (password != confirmPassword) {
            Toast.makeText(this, "Password tidak cocok", Toast.LENGTH_SHORT).show()
            return
        }

        val apiService = ApiClient.getInstance(this)
        // Arguments are positional and must keep the order registerDriverForm declares, with
        // birthdate passed last even though it is read earlier.
        val call = apiService.registerDriverForm(
            name,
            phone,
            password,
            nik,
            jenisKelamin,
            email,
            alamatKTP,
            kendaraan,
            merekKendaraan,
            tipeKendaraan,
            tahunKendaraan,
            platKendaraan,
            noSIM,
            tanggalBerakhirSIM,
            birthdate
        )
        // The call runs asynchronously; Retrofit on Android delivers these callbacks on the main
        // thread, which the toasts and startActivity below rely on.
        call.enqueue(object : Callback<RegisterResponse> {
            override fun onResponse(
                call: Call<RegisterResponse>,
                response: Response<RegisterResponse>
            ) {
                val resp = response.body()
                // Success needs an HTTP 2xx code, a parsed body and its success flag set; a 200
                // reply with success false falls to the else branch.
                if (response.isSuccessful && resp != null && resp.success) {
                    Toast.makeText(this@RegisterActivity, "Registrasi sukses, silakan login", Toast.LENGTH_SHORT).show()
                    startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                    finish()
                } else {
                    // string() consumes the error body, so it is read once here and the same text
                    // is reused for parsing and logging; for a 2xx reply it is null.
                    val errorBody = response.errorBody()?.string()
                    val errorMsg = try {
                        // A null body parses as an empty object, so optString's fallback applies:
                        // a 200 reply with success false shows "Registrasi gagal: Kode 200";
                        // non-JSON text throws and gets the same fallback.
                        val json = JSONObject(errorBody ?: "{}")
                        json.optString("message", "Registrasi gagal: Kode ${response.code()}")
                    } catch (e: Exception) {
                        "Registrasi gagal: Kode ${response.code()}"
                    }
                    Toast.makeText(this@RegisterActivity, errorMsg, Toast.LENGTH_LONG).show()
                    Log.e("RegisterError", "Error Body: $errorBody")
                }
            }
            // Runs when no HTTP response arrives, such as on a network error, and reports the
            // throwable's localized message.
            override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                Toast.makeText(this@RegisterActivity, "Gangguan koneksi: ${t.localizedMessage}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
