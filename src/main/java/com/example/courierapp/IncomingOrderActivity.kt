/*
 * Presents a newly offered order as a full-screen alert that can appear over the lock screen.
 * Setup runs in a lifecycleScope coroutine that reads the courier id from SessionManager and the
 * order fields from intent extras, then fills the views, starts a looping sound with repeating
 * vibration, and starts a 20-second countdown. Accepting, declining or letting the countdown run
 * out stops the alert and the timer. It then sends accept or reject to the API when both ids are
 * nonzero, and finishes. A successful accept opens OrderDetailActivity first.
 */
package com.example.courierapp

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IncomingOrderActivity : AppCompatActivity() {

    /**
     * Null before startAlert and after stopAlert. playDefaultRingtone may swap in a different
     * player while the alert runs.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * A value of 0 means the id is unknown, and acceptOrder and declineOrder then skip the API
     * call and just finish.
     */
    private var orderId: Int = 0
    private var courierId: Int = 0
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bypass Layar Kunci (Wajib agar muncul di Lock Screen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // FLAG_KEEP_SCREEN_ON is added only on the older path below.
            setShowWhenLocked(true); setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        setContentView(R.layout.activity_incoming_order)

        val sessionManager = SessionManager(this)

        lifecycleScope.launch {
            courierId = sessionManager.getCourierId() ?: 0
            // The order id arrives as a string extra, so a missing or non-numeric value becomes 0.
            orderId = intent.getStringExtra("order_id")?.toIntOrNull() ?: 0

            // Ambil semua data dari Intent
            val type = intent.getStringExtra("order_type") ?: "ride"
            val pickup = intent.getStringExtra("pickup_address")
            val custName = intent.getStringExtra("nama_pengirim")
            val receiverName = intent.getStringExtra("nama_penerima")
            val dropoff = intent.getStringExtra("dropoff_address")
            // A missing or unparsable fare is shown as a zero amount.
            val fare = intent.getStringExtra("driver_net")?.toDoubleOrNull() ?: 0.0 // Pakai driver_net
            val paymentMethod = intent.getStringExtra("payment_method") ?: "TUNAI"

            setupUI(type, pickup, custName, receiverName, dropoff, fare, paymentMethod)
            startAlert()
            startTimer()
        }
    }

    private fun setupUI(type: String, pickup: String?, custName: String?, receiverName: String?, dropoff: String?, fare: Double, paymentMethod: String) {
        val tvSender = findViewById<TextView>(R.id.tvSender)
        val tvPickup = findViewById<TextView>(R.id.tvPickup)
        val tvReceiver = findViewById<TextView>(R.id.tvReceiver)
        val tvDropoff = findViewById<TextView>(R.id.tvDropoff)
        val tvTarif = findViewById<TextView>(R.id.tvTarif)
        val tvPaymentMethod = findViewById<TextView>(R.id.tvPaymentMethod)
        val labelPickup = findViewById<TextView>(R.id.labelPickup)
        val labelDropoff = findViewById<TextView>(R.id.labelDropoff)
        val tvJenisOrder = findViewById<TextView>(R.id.tvJenisOrder)
        val ivJenisOrder = findViewById<ImageView>(R.id.ivJenisOrder)

        // --- 1. LOGIKA VISUAL BERDASARKAN JENIS ORDER ---
        tvJenisOrder.text = type.uppercase()
        // An unlisted type leaves the labels, sender text and icon as the layout defines them,
        // while the header still shows the uppercased type.
        when (type.lowercase()) {
            "food" -> {
                labelPickup.text = "LOKASI RESTO"; labelDropoff.text = "LOKASI ANTAR"
                tvSender.text = custName ?: "Nama Resto"
                ivJenisOrder.setImageResource(R.drawable.ic_menu_food)
            }
            "ride", "car" -> {
                labelPickup.text = "LOKASI JEMPUT"; labelDropoff.text = "LOKASI TUJUAN"
                tvSender.text = custName ?: "Penumpang"
                // Ride and car share their labels and fallback name, and differ only in the icon.
                ivJenisOrder.setImageResource(if (type.lowercase() == "ride") R.drawable.ic_menu_ride else R.drawable.ic_menu_car)
            }
            "send" -> {
                labelPickup.text = "LOKASI PENGIRIM"; labelDropoff.text = "LOKASI PENERIMA"
                tvSender.text = custName ?: "Pengirim"
                ivJenisOrder.setImageResource(R.drawable.ic_menu_send)
            }
            "shop" -> {
                labelPickup.text = "LOKASI TOKO"; labelDropoff.text = "LOKASI ANTAR"
                tvSender.text = custName ?: "Toko"
                ivJenisOrder.setImageResource(R.drawable.ic_menu_shop)
            }
        }

        // --- 2. SET DATA KE UI ---
        tvPickup.text = pickup
        tvReceiver.text = receiverName ?: "Pelanggan"
        tvDropoff.text = dropoff
        tvTarif.text = formatRupiah(fare)
        tvPaymentMethod.text = paymentMethod.uppercase()

        // --- 3. LOGIKA WARNA BERDASARKAN METODE BAYAR ---
        if (paymentMethod.lowercase() == "saldo") {
            tvPaymentMethod.setTextColor(ContextCompat.getColor(this, R.color.primaryColor))
        } else {
            tvPaymentMethod.setTextColor(Color.parseColor("#E91E63")) // Pink untuk TUNAI
        }

        // --- 4. BUTTONS ---
        findViewById<MaterialButton>(R.id.btnAcceptOrder).setOnClickListener { acceptOrder() }
        findViewById<MaterialButton>(R.id.btnDeclineOrder).setOnClickListener { declineOrder() }
    }

    private fun startAlert() {
        try {
            val soundUrl = "https://courier-sounds.example/res/sound_incoming_orders.mp3"
            // Preparation is asynchronous and start happens in the prepared listener, so sound
            // begins only after the remote file has loaded.
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_ALARM).build())
                setDataSource(soundUrl); isLooping = true; prepareAsync()
                setOnPreparedListener { it.start() }
                // Returning true marks the error as handled, so the player does not go on to
                // report completion.
                setOnErrorListener { _, _, _ -> playDefaultRingtone(); true }
            }

            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator else getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // The pattern is 0 ms delay, 1000 ms on, 500 ms off and 1000 ms on, and repeat index 0
            // loops it from the start until vibrator.cancel in stopAlert.
            val pattern = longArrayOf(0, 1000, 500, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            else @Suppress("DEPRECATION") vibrator?.vibrate(pattern, 0)
        } catch (e: Exception) { e.printStackTrace(); playDefaultRingtone() }
    }

    private fun playDefaultRingtone() {
        try {
            val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // This releases and replaces the failed player, so stopAlert stops whichever player is
            // current.
            mediaPlayer?.release(); mediaPlayer = MediaPlayer.create(this, notification); mediaPlayer?.isLooping = true; mediaPlayer?.start()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun startTimer() {
        val tvTimer = findViewById<TextView>(R.id.tvTimer); val progressTimer = findViewById<ProgressBar>(R.id.progressTimer)
        // With 1000 ms ticks, at 15000 ms remaining the timer shows 15 and progress is 15000 * 100
        // / 20000 = 75.
        val duration = 20000L
        timer = object : CountDownTimer(duration, 1000) {
            override fun onTick(millisUntilFinished: Long) { tvTimer.text = (millisUntilFinished / 1000).toString(); progressTimer.progress = ((millisUntilFinished * 100) / duration).toInt() }
            // No answer within the countdown is treated as a decline.
            override fun onFinish() { declineOrder() }
        }.start()
    }

    private fun acceptOrder() {
        // Cancelling the timer here keeps onFinish from also calling declineOrder while the
        // request is in flight.
        stopAlert(); timer?.cancel()
        if (orderId != 0 && courierId != 0) {
            // Retrofit delivers these callbacks on the main thread on Android, so Toast and
            // startActivity can be called directly.
            ApiClient.getInstance(this).acceptOrder(orderId, courierId).enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    if (response.isSuccessful && response.body()?.success == true) {
                        val intent = Intent(this@IncomingOrderActivity, OrderDetailActivity::class.java)
                        // The id is passed on as an Int extra, although it arrived here as a
                        // String.
                        intent.putExtra("order_id", orderId)
                        startActivity(intent); finish()
                    } else { Toast.makeText(this@IncomingOrderActivity, response.body()?.message ?: "Gagal menerima", Toast.LENGTH_SHORT).show(); finish() }
                }
                // A network failure closes the screen without any message.
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) { finish() }
            })
        } else finish()
    }

    private fun declineOrder() {
        stopAlert(); timer?.cancel()
        if (orderId != 0 && courierId != 0) {
            ApiClient.getInstance(this).rejectOrder(orderId, courierId).enqueue(object : Callback<BasicResponse> {
                // The activity finishes whatever the server answers.
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) { finish() }
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) { finish() }
            })
        } else finish()
    }

    private fun stopAlert() {
        // stop can throw if the player is still preparing, and release still runs. Setting the
        // field to null makes later calls, such as the one in onDestroy, do nothing.
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        // release runs even if stop threw in the line above.
        mediaPlayer?.release()
        mediaPlayer = null; vibrator?.cancel()
    }

    private fun formatRupiah(number: Double): String {
        val localeID = Locale("id", "ID"); val formatRupiah = NumberFormat.getCurrencyInstance(localeID)
        // Every "Rp" in the formatted text gets a space after it, and the grouping and decimal
        // separators follow the Indonesian locale.
        return formatRupiah.format(number).replace("Rp", "Rp ")
    }

    /**
     * After acceptOrder or declineOrder has run, mediaPlayer is already null, so this only cancels
     * the vibrator and timer again. It also covers leaving the screen without either button.
     */
    override fun onDestroy() { stopAlert(); timer?.cancel(); super.onDestroy() }
}
