/*
 * Tests the wallet tab of MainActivity: balance, stats and chart, the top up and withdraw dialogs,
 * and replies that arrive after the user has left Home and Wallet. walletTab opens MainActivity
 * and selects the wallet item. amountDialog clicks a button, waits until a dialog is showing and
 * optionally types the amount. Balances read as Rp with dotted thousands and two decimals.
 */
package com.example.courierapp

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Retrofit

class WalletFragmentTest : AppTest() {

    private fun walletTab(): MainActivity = open(MainActivity::class.java).also {
        it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_wallet
    }

    private fun balance(main: MainActivity) = main.findViewById<TextView>(R.id.tvTotalBalance).text.toString()

    private fun amountDialog(main: MainActivity, button: Int, amount: String? = null) {
        main.findViewById<View>(button).performClick()
        waitFor("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        amount?.let { ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.edtAmount).setText(it) }
    }

    @Test
    fun walletShowsBalanceIncomeAndChart() {
        // Order 101 is finished through ApiClient before logIn, so the stub credits it today. That
        // gives a balance of 10000 + 15000 = 25000, and 15000 for today's income, the month and
        // the last chart point.
        synchronized(stub) { stub.order(101)!!.apply { put("courier_id", 1); put("status", "terkirim") } }
        ApiClient.getInstance(app).updateOrderStatus(101, "selesai").execute()
        logIn()
        val main = walletTab()
        waitFor("the balance") { balance(main) == "Rp 25.000,00" }
        waitFor("the stats") { main.findViewById<TextView>(R.id.tvIncomeToday).text == "Rp 15.000,00" }
        assertEquals("1 trip selesai", main.findViewById<TextView>(R.id.tvTotalOrdersToday).text)
        assertEquals("Rp 15.000,00", main.findViewById<TextView>(R.id.tvIncomeMonth).text)

        val chart = main.findViewById<LineChart>(R.id.incomeChart)
        assertEquals(View.VISIBLE, chart.visibility)
        val entries = chart.data!!.dataSets.single().entries
        // There are seven points, oldest first with today last, matching the stub's 6 downTo 0
        // chart days.
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 0f, 15000f), entries.map { it.y })
        // The x value 6 is today, formatted as dd MMM.
        assertEquals(SimpleDateFormat("dd MMM", Locale.getDefault()).format(Date()), chart.xAxis.valueFormatter!!.getFormattedValue(6f))
    }

    @Test
    fun topUpRaisesTheBalance() {
        logIn()
        val main = walletTab()
        waitFor("the balance") { balance(main) == "Rp 10.000,00" }
        // An amount of 0 is refused on the screen, so topup_wallet.php is never called.
        amountDialog(main, R.id.btnTopUp, "0")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(called("topup_wallet.php"))

        amountDialog(main, R.id.btnTopUp)
        // btnQuick2 fills in the amount; going from 10000 to 60000 means it sent 50000.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnQuick2).performClick()
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the new balance") { balance(main) == "Rp 60.000,00" }
        assertEquals("Top Up Berhasil!", toast())
    }

    @Test
    fun withdrawNeedsBankDataAMinimumAndTheBalance() {
        logIn()
        val main = walletTab()
        waitFor("the balance") { balance(main) == "Rp 10.000,00" }
        main.findViewById<View>(R.id.btnWithdraw).performClick()
        // Without bank fields the screen refuses at once.
        waitFor("the refusal") { toast() == "Silakan lengkapi data rekening di Profil terlebih dahulu" }

        // The bank fields are set and logIn runs again so that the session carries them.
        stub.courier(1)!!.apply { put("bank_name", "BCA"); put("account_number", "1234567890"); put("account_name", "Andi Pratama") }
        logIn()
        // 5000 is under the 10000 minimum and 15000 is over the 10000 balance, so both are refused
        // on the screen.
        for ((amount, message) in listOf("5000" to "Minimal penarikan Rp 10.000", "15000" to "Saldo tidak mencukupi")) {
            amountDialog(main, R.id.btnWithdraw, amount)
            pressDialogButton(DialogInterface.BUTTON_POSITIVE)
            assertEquals(message, toast())
        }
        assertFalse(called("withdraw_wallet.php"))

        // Exactly the balance may be withdrawn, leaving Rp 0,00.
        amountDialog(main, R.id.btnWithdraw, "10000")
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("the new balance") { balance(main) == "Rp 0,00" }
        assertEquals("Permintaan penarikan berhasil dikirim!", toast())
    }

    @Test
    fun leavingHomeAndWalletBeforeTheirRepliesIgnoresThem() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        logIn()
        // Reads the Retrofit behind the ApiClient proxy through its handler's this$0 field, to
        // reach the OkHttpClient and watch its dispatcher.
        val handler = Proxy.getInvocationHandler(ApiClient.getInstance(app))
        val http = (handler.javaClass.getDeclaredField("this\$0").apply { isAccessible = true }.get(handler) as Retrofit).callFactory() as OkHttpClient
        // The stand-in holds every reply until this block ends; each tab is left once it has asked.
        val main = synchronized(stub) {
            val main = open(MainActivity::class.java)
            // A tab counts as having asked once the container holds it and its courierId field,
            // read by reflection, is not 0.
            fun asked(tab: Class<out Fragment>) = waitFor("${tab.simpleName}'s requests") {
                main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.takeIf { tab.isInstance(it) }
                    ?.let { tab.getDeclaredField("courierId").apply { isAccessible = true }.getInt(it) != 0 } == true
            }
            val nav = main.findViewById<BottomNavigationView>(R.id.bottomNav)
            asked(HomeFragment::class.java)
            // Toggling the switch adds update_courier_status.php to the held requests.
            main.findViewById<View>(R.id.switchStatus).performClick()
            nav.selectedItemId = R.id.nav_wallet
            asked(WalletFragment::class.java)
            amountDialog(main, R.id.btnTopUp, "20000")
            pressDialogButton(DialogInterface.BUTTON_POSITIVE)
            nav.selectedItemId = R.id.nav_message
            shadowOf(Looper.getMainLooper()).idle()
            main
        }
        // Waits until called finds all three requests and the dispatcher has no running or queued
        // call, so each held reply has come back.
        waitFor("the held replies") { called("get_courier_stats.php") && called("update_courier_status.php") && called("topup_wallet.php") && http.dispatcher.runningCallsCount() + http.dispatcher.queuedCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // The Messages tab still shows its empty state, so none of the late replies changed the
        // screen.
        waitFor("the Messages tab") { main.findViewById<View>(R.id.llEmptyMessage)?.visibility == View.VISIBLE }
    }
}
