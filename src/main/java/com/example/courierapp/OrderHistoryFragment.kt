/*
 * Shows a courier's orders in a list, or an empty-state view when the list is empty or the request
 * does not succeed. Setting up the view starts the first load for the date range the parent
 * HistoryFragment holds, and applyFilter lets a caller reload with a new range later. Each load is
 * an asynchronous Retrofit call. Its callback switches visibility between the list and the empty
 * state and builds a new adapter. Tapping a row opens OrderDetailActivity with that order's id
 * under "order_id".
 */
package com.example.courierapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderHistoryFragment : Fragment() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var llEmptyState: View
    private lateinit var sessionManager: SessionManager
    /**
     * Zero means no courier id is known yet. loadOrders returns early while it stays zero, so
     * applyFilter calls made before the coroutine has set it load nothing.
     */
    private var courierId: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_order_history, container, false)
        val context = requireContext()
        sessionManager = SessionManager(context)
        rvHistory = view.findViewById(R.id.rvHistory)
        llEmptyState = view.findViewById(R.id.llEmptyState)
        rvHistory.layoutManager = LinearLayoutManager(context)

        // The id is read in a coroutine, so the first load waits for it, with the range chosen by then.
        lifecycleScope.launch {
            courierId = sessionManager.getCourierId() ?: 0
            val history = parentFragment as? HistoryFragment
            if (courierId != 0) loadOrders(history?.startDate, history?.endDate)
        }

        return view
    }

    fun applyFilter(startDate: String?, endDate: String?) {
        loadOrders(startDate, endDate)
    }

    private fun loadOrders(startDate: String? = null, endDate: String? = null) {
        if (courierId == 0) return
        val context = requireContext()
        val api = ApiClient.getInstance(context)

        api.getOrders(courierId, startDate, endDate).enqueue(object : Callback<OrdersResponse> {
            override fun onResponse(call: Call<OrdersResponse>, response: Response<OrdersResponse>) {
                // A non-2xx status, a missing body or a success flag that is not true all lead to
                // the empty state, the same as an empty list.
                if (response.isSuccessful && response.body()?.success == true) {
                    val historyList = response.body()?.data ?: emptyList()
                    if (historyList.isNotEmpty()) {
                        llEmptyState.visibility = View.GONE
                        rvHistory.visibility = View.VISIBLE
                        // A fresh adapter is set on every load, so each filter change rebuilds the
                        // list instead of updating it.
                        rvHistory.adapter = HistoryAdapter(historyList) { order ->
                            val intent = Intent(requireContext(), OrderDetailActivity::class.java)
                            intent.putExtra("order_id", order.id)
                            startActivity(intent)
                        }
                    } else {
                        llEmptyState.visibility = View.VISIBLE
                        rvHistory.visibility = View.GONE
                    }
                } else {
                    llEmptyState.visibility = View.VISIBLE
                    rvHistory.visibility = View.GONE
                }
            }
            override fun onFailure(call: Call<OrdersResponse>, t: Throwable) {
                // The views are changed only while the fragment is still attached.
                if (isAdded) {
                    llEmptyState.visibility = View.VISIBLE
                    rvHistory.visibility = View.GONE
                }
            }
        })
    }
}
