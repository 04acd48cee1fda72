/*
 * Checks the history tab of MainActivity: the order list, the transaction list on the second tab,
 * and a date-range filter shared by both. historyTab logs in, opens MainActivity and selects the
 * history item of the bottom navigation. Each test then waits for the stub's data to fill a
 * RecyclerView and reads rows by view id. Colors are compared as resolved ints and icons by the
 * resource id the shadow recorded. The filter is driven through the MaterialDatePicker kept in the
 * history fragment's child fragment manager.
 */
package com.example.courierapp

import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HistoryFragmentTest : AppTest() {

    private fun historyTab(): MainActivity {
        logIn()
        return open(MainActivity::class.java).also {
            it.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_history
        }
    }

    /**
     * Resolves the framework color resource to an int and compares it with the text color the row
     * set when it was bound.
     */
    private fun color(view: TextView, android: Int) = assertEquals(app.getColor(android), view.currentTextColor)
    /**
     * Returns the drawable resource id that the row's type icon was created from, as recorded by
     * the Robolectric shadow.
     */
    private fun icon(row: android.view.View) = shadowOf(row.findViewById<ImageView>(R.id.ivTransactionType).drawable).createdFromResId

    @Test
    fun ordersAreListedAndOpenTheirDetail() {
        val main = historyTab()
        val list = find<RecyclerView>(main, R.id.rvHistory)
        // The stub supplies two orders: the cancelled one comes first and the finished one second.
        // The list's order is therefore part of what is checked.
        waitFor("the orders") { list.adapter?.itemCount == 2 }
        val cancelled = row(list, 0)
        assertEquals("RIDE-091", text(cancelled, R.id.tvHistoryCode))
        color(cancelled.findViewById(R.id.tvHistoryStatus), android.R.color.holo_red_dark)
        val done = row(list, 1)
        assertEquals("SEND-090", text(done, R.id.tvHistoryCode))
        assertEquals("Penerima: Agus Salim", text(done, R.id.tvHistoryCustomer))
        assertEquals("Barang: Paket buku", text(done, R.id.tvHistoryItem))
        assertEquals("2026-11-02", text(done, R.id.tvHistoryDate))
        // Money is shown with a dot between thousands and a comma before two decimals, so 15000
        // appears as Rp 15.000,00.
        assertEquals("Rp 15.000,00", text(done, R.id.tvHistoryTarif))
        assertEquals("SELESAI", text(done, R.id.tvHistoryStatus))
        color(done.findViewById(R.id.tvHistoryStatus), android.R.color.holo_green_dark)

        done.performClick()
        // Tapping the row coded SEND-090 must start the detail screen with order id 90.
        assertEquals(90, started(main, "the order detail").getIntExtra("order_id", -1))
    }

    @Test
    fun transactionsShowTitleSignAndIconOfTheirType() {
        // The top-up and the withdrawal are made straight through ApiClient. Together with the
        // stub's earning and app-fee entries they make the four rows awaited below.
        ApiClient.getInstance(app).topupWallet(1, 50000.0).execute()
        ApiClient.getInstance(app).withdrawWallet(1, 20000.0).execute()
        val main = historyTab()
        find<TabLayout>(main, R.id.tabLayout).getTabAt(1)!!.select()
        val list = find<RecyclerView>(main, R.id.rvTransactions)
        waitFor("the transactions") { list.adapter?.itemCount == 4 }
        // Rows are keyed by title so the checks do not depend on list order. associateBy keeps
        // only the last row for a repeated title, so the titles must be distinct.
        val rows = (0 until 4).map { row(list, it) }.associateBy { text(it, R.id.tvTransactionTitle) }

        val earning = rows.getValue("Pendapatan antar pengiriman")
        // Incoming money gets a plus sign and green text, outgoing money a minus sign and red
        // text.
        assertEquals("+ Rp 12.500,00", text(earning, R.id.tvTransactionAmount))
        color(earning.findViewById(R.id.tvTransactionAmount), android.R.color.holo_green_dark)
        assertEquals(R.drawable.ic_menu_send, icon(earning))
        assertEquals(R.drawable.ic_topup, icon(rows.getValue("Top Up Saldo")))
        val withdraw = rows.getValue("Tarik Saldo")
        assertEquals("- Rp 20.000,00", text(withdraw, R.id.tvTransactionAmount))
        color(withdraw.findViewById(R.id.tvTransactionAmount), android.R.color.holo_red_dark)
        assertEquals(R.drawable.ic_tarik_saldo, icon(withdraw))
        assertEquals(R.drawable.ic_payments, icon(rows.getValue("Potongan biaya aplikasi")))
    }

    @Test
    fun dateRangeFiltersBothTabs() {
        val main = historyTab()
        val orders = find<RecyclerView>(main, R.id.rvHistory)
        waitFor("the orders") { orders.adapter?.itemCount == 2 }
        // The history fragment is fetched for its child fragment manager, which holds both the
        // date picker and the two tab pages.
        val history = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as Fragment

        // Opens the picker from the filter button and sets the range by reflection on the picker's
        // private dateSelector field. It then presses the dialog's confirm button, so the fragment
        // gets the selection the way a user's tap would deliver it.
        fun filter(from: String, to: String) {
            main.findViewById<TextView>(R.id.btnFilter).performClick()
            waitFor("the picker") { history.childFragmentManager.findFragmentByTag("date_range_picker") != null }
            val picker = history.childFragmentManager.findFragmentByTag("date_range_picker") as MaterialDatePicker<*>
            // Parsed in UTC because MaterialDatePicker stores days as UTC-midnight milliseconds.
            // Parsing in the local zone could move a bound to the neighbouring day.
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            val selector = MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }.get(picker)
            // The selection is an androidx.core.util.Pair of start and end milliseconds, matching
            // what the range selector keeps.
            selector.javaClass.getMethod("setSelection", Any::class.java).invoke(selector, Pair(day.parse(from)!!.time, day.parse(to)!!.time))
            picker.requireDialog().findViewById<android.view.View>(com.google.android.material.R.id.confirm_button).performClick()
        }

        filter("2026-11-01", "2026-11-10")
        waitFor("the filtered orders") { orders.adapter?.itemCount == 1 }
        assertEquals("SEND-090", text(row(orders, 0), R.id.tvHistoryCode))
        // After filtering, the button label shows the chosen range as day and short month for each
        // end.
        assertEquals("01 Nov - 10 Nov", main.findViewById<TextView>(R.id.btnFilter).text.toString())
        // Transaksi, opened only now, loads with the range already chosen.
        find<TabLayout>(main, R.id.tabLayout).getTabAt(1)!!.select()
        val transactions = find<RecyclerView>(main, R.id.rvTransactions)
        waitFor("the filtered transactions") { transactions.adapter?.itemCount == 1 }

        // A range with no data in it must leave both pages showing their own empty-state views.
        filter("2026-12-01", "2026-12-02")
        // Both tab pages live in the history fragment's child fragment manager, and single()
        // confirms that there is exactly one of each.
        val pages = history.childFragmentManager.fragments
        val ordersEmpty = pages.filterIsInstance<OrderHistoryFragment>().single().requireView().findViewById<android.view.View>(R.id.llEmptyState)
        val transactionsEmpty = pages.filterIsInstance<TransactionHistoryFragment>().single().requireView().findViewById<android.view.View>(R.id.llEmpty)
        waitFor("the empty states") { ordersEmpty.visibility == android.view.View.VISIBLE && transactionsEmpty.visibility == android.view.View.VISIBLE }
    }
}
