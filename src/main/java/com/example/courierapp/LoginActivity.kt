/*
 * On start, a coroutine checks the saved session; otherwise the screen waits for the login button.
 * login trims and checks both fields, calls loginDriver, and saves the courier before opening
 * MainActivity when the reply succeeds. forgotPassword needs only the phone number and shows the
 * server's message. The Retrofit callbacks change the button and show toasts directly, which works
 * because Retrofit on Android delivers them on the main thread.
 */
package com.example.courierapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The launcher: a courier with a saved session goes straight on to MainActivity.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var edtPhone: TextInputEditText
    private lateinit var edtPassword: TextInputEditText
    /**
     * Disabled while a login call is outstanding, so a second tap cannot send another request.
     */
    private lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        sessionManager = SessionManager(this)

        edtPhone = findViewById(R.id.edtPhone)
        edtPassword = findViewById(R.id.edtPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener { login() }
        findViewById<TextView>(R.id.tvRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener { forgotPassword() }

        // The check runs in a coroutine, so the login screen shows briefly before a saved session
        // moves on to MainActivity.
        lifecycleScope.launch {
            if (sessionManager.getIsLoggedIn()) openMain()
        }
    }

    private fun login() {
        val phone = edtPhone.text.toString().trim()
        // The password is trimmed as well, so leading and trailing spaces are never sent.
        val password = edtPassword.text.toString().trim()
        if (phone.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Nomor HP dan password wajib diisi", Toast.LENGTH_SHORT).show()
            return
        }
        // Re-enabled in both onResponse and onFailure.
        btnLogin.isEnabled = false
        ApiClient.getInstance(this).loginDriver(phone, password).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                btnLogin.isEnabled = true
                val body = response.body()
                // All three conditions must hold: a 2xx status, a parsed body and success true. A
                // 200 reply with success false shows the server's message.
                if (response.isSuccessful && body != null && body.success) {
                    lifecycleScope.launch {
                        // The session is saved before openMain, so MainActivity finds it stored.
                        sessionManager.saveCourier(body)
                        openMain()
                    }
                } else {
                    // Retrofit gives no body for a non-2xx reply, so the toast falls back to the
                    // code, for example "Login gagal: Kode 401".
                    Toast.makeText(this@LoginActivity, body?.message ?: "Login gagal: Kode ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                btnLogin.isEnabled = true
                Toast.makeText(this@LoginActivity, "Gangguan koneksi: ${t.localizedMessage}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun forgotPassword() {
        val phone = edtPhone.text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(this, "Isi nomor HP terlebih dahulu", Toast.LENGTH_SHORT).show()
            return
        }
        ApiClient.getInstance(this).forgotPassword(phone).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                // Shows the server's message whether or not it reports success, and the HTTP code
                // when there is no body.
                Toast.makeText(this@LoginActivity, response.body()?.message ?: "Gagal: Kode ${response.code()}", Toast.LENGTH_LONG).show()
            }
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                Toast.makeText(this@LoginActivity, "Gangguan koneksi: ${t.localizedMessage}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish takes the login screen off the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
