/*
 * Shows a two-page history screen for orders and transactions, with a tab strip bound to a pager
 * and a button that opens a date-range picker. A confirmed range is stored as yyyy-MM-dd strings
 * in startDate and endDate and shown on the button as a short day-and-month label. The range is
 * then passed to each order or transaction page that the child fragment manager currently holds,
 * through applyFilter.
 */
package com.example.courierapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HistoryFragment : Fragment() {

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var btnFilter: MaterialButton

    /**
     * Both stay null until a range is confirmed, and are then always set together from the same
     * selection.
     */
    internal var startDate: String? = null
    internal var endDate: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_history, container, false)

        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.viewPager)
        btnFilter = view.findViewById(R.id.btnFilter)

        val adapter = HistoryPagerAdapter(this)
        viewPager.adapter = adapter

        // Tab 0 is titled for orders and every other position for transactions, which matches the
        // position mapping in HistoryPagerAdapter.createFragment.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = if (position == 0) "Pesanan" else "Transaksi"
        }.attach()

        btnFilter.setOnClickListener { showMaterialRangePicker() }

        return view
    }

    private fun showMaterialRangePicker() {
        val builder = MaterialDatePicker.Builder.dateRangePicker()
        builder.setTitleText("Pilih Rentang Tanggal")
        val picker = builder.build()

        picker.show(childFragmentManager, "date_range_picker")

        picker.addOnPositiveButtonClickListener { selection ->
            val startTimestamp = selection.first
            val endTimestamp = selection.second

            // Range selections hold nullable Longs, so if either end is missing the stored range
            // and the button label stay unchanged.
            if (startTimestamp != null && endTimestamp != null) {
                // The picker's selection is midnight UTC of each chosen day.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val sdfDisplay = SimpleDateFormat("dd MMM", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

                // Both formatters use UTC to match the picker's midnight-UTC values, so a chosen
                // day keeps its calendar date in every device time zone.
                startDate = sdf.format(Date(startTimestamp))
                endDate = sdf.format(Date(endTimestamp))

                val displayStart = sdfDisplay.format(Date(startTimestamp))
                val displayEnd = sdfDisplay.format(Date(endTimestamp))

                btnFilter.text = "$displayStart - $displayEnd"

                // Kabari semua filter ke fragment anak
                refreshFragments()
            }
        }
    }

    /**
     * Only fragments already added to childFragmentManager get the filter, which includes the
     * ViewPager2 pages because FragmentStateAdapter was built with this fragment.
     */
    private fun refreshFragments() {
        // Pages created later read the range in their first load.
        val fragments = childFragmentManager.fragments
        for (fragment in fragments) {
            // The date picker dialog is also a child fragment here, and any such non-page fragment
            // falls through the when untouched.
            when (fragment) {
                is OrderHistoryFragment -> fragment.applyFilter(startDate, endDate)
                is TransactionHistoryFragment -> fragment.applyFilter(startDate, endDate)
            }
        }
    }

    /**
     * FragmentStateAdapter saves and restores page state itself, so createFragment only has to
     * return a new page for a position.
     */
    private inner class HistoryPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int = 2
        override fun createFragment(position: Int): Fragment {
            // Any position other than 0 yields the transaction page, and with getItemCount at 2
            // that is only position 1.
            return if (position == 0) OrderHistoryFragment() else TransactionHistoryFragment()
        }
    }
}
