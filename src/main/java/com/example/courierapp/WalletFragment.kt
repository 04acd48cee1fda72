/*
 * Shows a courier's wallet: the current balance, today's and this month's income, today's
 * completed trips, and an income line chart, plus dialogs to top up or withdraw. onCreateView
 * binds the views, then reads the courier id from the session in a coroutine before starting the
 * balance and stats requests. All server calls are asynchronous Retrofit callbacks that update the
 * views when they return. currentBalance is written by loadWalletData and read by the withdrawal
 * check, and a successful top-up or withdrawal reloads it. Both dialogs inflate the same
 * dialog_topup layout.
 */
package com.example.courierapp

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletFragment : Fragment() {

    private lateinit var sessionManager: SessionManager
    /**
     * Stays 0 until the session read finishes, or when the session holds no id; the two load
     * methods send no request while it is 0.
     */
    private var courierId: Int = 0

    private lateinit var tvTotalBalance: TextView
    private lateinit var tvIncomeToday: TextView
    private lateinit var tvTotalOrdersToday: TextView
    private lateinit var tvIncomeMonth: TextView
    private lateinit var btnTopUp: MaterialButton
    private lateinit var btnWithdraw: MaterialButton
    private lateinit var incomeChart: LineChart

    /**
     * Starts at 0.0, so a withdrawal tried before the first balance response arrives is always
     * rejected, e.g. 15000 > 0.0 shows the insufficient-balance toast.
     */
    private var currentBalance: Double = 0.0 // Kita simpan saldo terakhir untuk validasi

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wallet, container, false)

        sessionManager = SessionManager(requireContext())

        // Binding View
        tvTotalBalance = view.findViewById(R.id.tvTotalBalance)
        tvIncomeToday = view.findViewById(R.id.tvIncomeToday)
        tvTotalOrdersToday = view.findViewById(R.id.tvTotalOrdersToday)
        tvIncomeMonth = view.findViewById(R.id.tvIncomeMonth)
        btnTopUp = view.findViewById(R.id.btnTopUp)
        btnWithdraw = view.findViewById(R.id.btnWithdraw)
        incomeChart = view.findViewById(R.id.incomeChart)

        // The id must be assigned before the loads, because both return early on 0. Each load only
        // enqueues its request, so the balance and stats responses may arrive in either order.
        lifecycleScope.launch {
            courierId = sessionManager.getCourierId() ?: 0
            loadWalletData()
            loadStatsData()
        }

        btnTopUp.setOnClickListener {
            showTopUpDialog()
        }

        btnWithdraw.setOnClickListener {
            checkBankAndShowWithdraw()
        }

        return view
    }

    // Cek rekening kosong atau tidak
    private fun checkBankAndShowWithdraw() {
        lifecycleScope.launch {
            // firstOrNull takes only the value the flow emits first and does not keep collecting,
            // so later profile edits are seen only on the next tap.
            val bankName = sessionManager.courierBankName.firstOrNull()
            val accNumber = sessionManager.courierAccNumber.firstOrNull()

            // Treats a missing value and an empty string the same, so both fields must be filled
            // before the withdrawal dialog can open.
            if (bankName.isNullOrEmpty() || accNumber.isNullOrEmpty()) {
                Toast.makeText(requireContext(), "Silakan lengkapi data rekening di Profil terlebih dahulu", Toast.LENGTH_LONG).show()
            } else {
                showWithdrawDialog()
            }
        }
    }

    // Dialog input nominal tarik saldo
    private fun showWithdrawDialog() {
        // Reuses the top-up layout and only retitles it; the quick-amount buttons in that layout
        // get no listeners in this dialog.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_topup, null)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitleTopup)
        val tvSub = dialogView.findViewById<TextView>(R.id.tvSubtitleTopup)
        val edtAmount = dialogView.findViewById<TextInputEditText>(R.id.edtAmount)

        // The safe calls skip the text if findViewById finds no such view in the layout.
        tvTitle?.text = "Tarik Saldo"
        tvSub?.text = "Masukkan nominal yang ingin dicairkan ke rekening Anda"

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
            .setPositiveButton("Tarik Sekarang") { dialog, _ ->
                val amountStr = edtAmount.text.toString().trim()
                // Blank input just closes the dialog without a request or a message.
                if (amountStr.isNotEmpty()) {
                    val amount = amountStr.toDouble()

                    // Validasi saldo cukup
                    if (amount > currentBalance) {
                        Toast.makeText(requireContext(), "Saldo tidak mencukupi", Toast.LENGTH_SHORT).show()
                    } else if (amount < 10000) {
                        Toast.makeText(requireContext(), "Minimal penarikan Rp 10.000", Toast.LENGTH_SHORT).show()
                    } else {
                        processWithdraw(amount)
                    }
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    // Proses API Withdraw
    private fun processWithdraw(amount: Double) {
        val apiService = ApiClient.getInstance(requireContext())
        apiService.withdrawWallet(courierId, amount).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                // The response can arrive after the fragment is detached, and requireContext would
                // then throw, so the callback stops here.
                if (!isAdded) return
                if (response.body()?.success == true) {
                    Toast.makeText(requireContext(), "Permintaan penarikan berhasil dikirim!", Toast.LENGTH_LONG).show()
                    // Reloading updates currentBalance, so the next withdrawal is checked against
                    // the balance the server reports after this one.
                    loadWalletData() // Refresh saldo setelah tarik
                } else {
                    // A non-2xx response usually has no parsed body, so the server message is null
                    // and the fixed fallback text is shown.
                    Toast.makeText(requireContext(), response.body()?.message ?: "Gagal", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                if (isAdded) Toast.makeText(requireContext(), "Kesalahan jaringan", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showTopUpDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_topup, null)
        val edtAmount = dialogView.findViewById<TextInputEditText>(R.id.edtAmount)
        val btn20 = dialogView.findViewById<MaterialButton>(R.id.btnQuick1)
        val btn50 = dialogView.findViewById<MaterialButton>(R.id.btnQuick2)
        val btn100 = dialogView.findViewById<MaterialButton>(R.id.btnQuick3)

        // Quick buttons only fill the field; the top-up still needs the positive button.
        btn20.setOnClickListener { edtAmount.setText("20000") }
        btn50.setOnClickListener { edtAmount.setText("50000") }
        btn100.setOnClickListener { edtAmount.setText("100000") }

        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
            .setPositiveButton("Top Up") { dialog, _ ->
                val amountStr = edtAmount.text.toString().trim()
                if (amountStr.isNotEmpty()) {
                    val amount = amountStr.toDouble()
                    // Zero or negative amounts are dropped without a message. Unlike withdrawal,
                    // there is no minimum and no balance check here.
                    if (amount > 0) processTopUp(amount)
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    private fun processTopUp(amount: Double) {
        val apiService = ApiClient.getInstance(requireContext())
        apiService.topupWallet(courierId, amount).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                // An unsuccessful reply or a network failure shows nothing to the user, and the
                // balance is not reloaded.
                if (isAdded && response.body()?.success == true) {
                    Toast.makeText(requireContext(), "Top Up Berhasil!", Toast.LENGTH_SHORT).show()
                    loadWalletData()
                }
            }
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
        })
    }

    private fun loadWalletData() {
        if (courierId == 0) return
        val apiService = ApiClient.getInstance(requireContext())
        apiService.getWalletBalance(courierId).enqueue(object : Callback<WalletResponse> {
            override fun onResponse(call: Call<WalletResponse>, response: Response<WalletResponse>) {
                // On failure or an unsuccessful reply, both the label and currentBalance keep
                // their previous values. A successful reply with no balance field sets both to
                // 0.0.
                if (response.isSuccessful && response.body()?.success == true) {
                    currentBalance = response.body()?.data?.balance ?: 0.0
                    tvTotalBalance.text = formatRupiah(currentBalance)
                }
            }
            override fun onFailure(call: Call<WalletResponse>, t: Throwable) {}
        })
    }

    private fun loadStatsData() {
        if (courierId == 0) return

        val apiService = ApiClient.getInstance(requireContext())

        apiService.getCourierStats(courierId).enqueue(object : Callback<StatsResponse> {
            override fun onResponse(call: Call<StatsResponse>, response: Response<StatsResponse>) {
                if (isAdded && response.isSuccessful && response.body()?.success == true) {
                    // This return leaves only onResponse, so the labels keep their old text when
                    // the data object is missing.
                    val stats = response.body()?.data ?: return

                    // 1. Set Angka-angka
                    tvIncomeToday.text = formatRupiah(stats.income_today)
                    tvTotalOrdersToday.text = "${stats.total_orders_today} trip selesai"
                    tvIncomeMonth.text = formatRupiah(stats.income_month)

                    // 2. Setup Grafik
                    if (!stats.chart_data.isNullOrEmpty()) {
                        setupChart(stats.chart_data!!)
                    }
                }
            }
            override fun onFailure(call: Call<StatsResponse>, t: Throwable) {
                if (isAdded) Toast.makeText(requireContext(), "Gagal memuat statistik pendapatan", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Each item's list position becomes its x value (0, 1, 2 … for three items), and labels is
     * filled in the same order. IndexAxisValueFormatter can then print labels[i] under point i.
     */
    private fun setupChart(chartData: List<ChartItem>) {
        incomeChart.visibility = View.VISIBLE // Munculkan grafik jika datanya ada

        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()

        val sdfInput = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdfOutput = java.text.SimpleDateFormat("dd MMM", Locale.getDefault()) // Format: 01 Apr, 02 Apr

        var index = 0f
        for (item in chartData) {
            entries.add(Entry(index, item.amount.toFloat()))

            // An unparseable date still adds a point and an empty label, which keeps labels
            // aligned with the entry indices.
            try {
                val dateObj = sdfInput.parse(item.date)
                labels.add(if (dateObj != null) sdfOutput.format(dateObj) else "")
            } catch (e: Exception) {
                labels.add("")
            }
            index++
        }

        val dataSet = LineDataSet(entries, "Pendapatan").apply {
            color = androidx.core.content.ContextCompat.getColor(requireContext(), R.color.primaryColor)
            valueTextColor = Color.BLACK
            setDrawFilled(true) // Memberi efek warna transparan di bawah garis
            fillColor = androidx.core.content.ContextCompat.getColor(requireContext(), R.color.primaryColor)
            // Out of 255, so the fill under the line is faint.
            fillAlpha = 30
            lineWidth = 2f
            circleRadius = 4f
            setCircleColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.primaryColor))
            mode = LineDataSet.Mode.CUBIC_BEZIER // Membuat garisnya melengkung halus
        }

        val lineData = LineData(dataSet)
        incomeChart.data = lineData

        // Desain Chart
        incomeChart.apply {
            description.isEnabled = false
            legend.isEnabled = false
            setTouchEnabled(true)
            setScaleEnabled(false)
            setPinchZoom(false)

            // X Axis Config
            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                valueFormatter = IndexAxisValueFormatter(labels)
                // Ticks fall only on whole indices, so the axis never asks for a label between two
                // points.
                granularity = 1f
                setDrawGridLines(false)
            }

            // Y Axis (Sisi kanan & kiri)
            axisRight.isEnabled = false
            axisLeft.apply {
                setDrawGridLines(true)
                gridColor = Color.LTGRAY
            }

            // Animasi masuk
            animateX(1000)
            // Redraws with the new data and styling, since setting data alone does not repaint the
            // chart.
            invalidate()
        }
    }

    /**
     * Uses the id-ID currency format, so the grouping and decimal marks follow that locale. The
     * replace adds a space after the symbol, e.g. 10000.0 typically becomes "Rp10.000,00" and then
     * "Rp 10.000,00".
     */
    private fun formatRupiah(number: Double): String {
        val localeID = Locale("id", "ID")
        val formatRupiah = NumberFormat.getCurrencyInstance(localeID)
        return formatRupiah.format(number).replace("Rp", "Rp ")
    }
}
