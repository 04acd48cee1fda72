/*
 * Shows the courier's wallet transactions in a list, or an empty-state layout when there are none
 * or the fetch fails. onCreateView sets up the views. A coroutine then reads the courier id from
 * the session and, if it is non-zero, loads the date range held by a parent HistoryFragment.
 * applyFilter reloads with other dates, and each successful non-empty load installs a fresh
 * TransactionAdapter. courierId is shared between these paths, and while it is 0 every load
 * returns without doing anything.
 */
package com.example.courierapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransactionHistoryFragment : Fragment() {

    private lateinit var sessionManager: SessionManager
    /**
     * 0 means no courier id is known yet, and loading is skipped in that state.
     */
    private var courierId: Int = 0

    private lateinit var rvTransactions: RecyclerView
    private lateinit var llEmpty: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_transaction_history, container, false)

        sessionManager = SessionManager(requireContext())

        rvTransactions = view.findViewById(R.id.rvTransactions)
        llEmpty = view.findViewById(R.id.llEmpty)

        rvTransactions.layoutManager = LinearLayoutManager(requireContext())

        // The id is read in a lifecycle-bound coroutine, and onCreateView returns the view before
        // it is known.
        lifecycleScope.launch {
            // A null id becomes 0, so no request is made.
            courierId = sessionManager.getCourierId() ?: 0
            // If the parent is not a HistoryFragment, both dates are passed as null.
            val history = parentFragment as? HistoryFragment
            if (courierId != 0) {
                loadTransactions(history?.startDate, history?.endDate)
            }
        }

        return view
    }

    /**
     * A call made before the coroutine has set courierId is silently dropped by the guard in
     * loadTransactions.
     */
    fun applyFilter(startDate: String?, endDate: String?) {
        loadTransactions(startDate, endDate)
    }

    private fun loadTransactions(startDate: String? = null, endDate: String? = null) {
        if (courierId == 0) return

        // The request runs asynchronously, and the Retrofit callbacks below update the views when
        // it completes.
        ApiClient.getInstance(requireContext())
            .getWalletTransactions(courierId, "courier", startDate, endDate)
            .enqueue(object : Callback<TransactionResponse> {

                override fun onResponse(
                    call: Call<TransactionResponse>,
                    response: Response<TransactionResponse>
                ) {
                    val body = response.body()

                    // All four checks must pass. Any failure shows the same empty layout as an
                    // empty list.
                    if (response.isSuccessful && body != null && body.success && body.data != null) {
                        if (body.data.isEmpty()) {
                            llEmpty.visibility = View.VISIBLE
                            rvTransactions.visibility = View.GONE
                        } else {
                            llEmpty.visibility = View.GONE
                            rvTransactions.visibility = View.VISIBLE
                            // A new adapter replaces the old one on every non-empty result.
                            rvTransactions.adapter = TransactionAdapter(body.data)
                        }
                    } else {
                        llEmpty.visibility = View.VISIBLE
                        rvTransactions.visibility = View.GONE
                    }
                }

                // Network or parsing errors show the empty layout without any error message.
                override fun onFailure(call: Call<TransactionResponse>, t: Throwable) {
                    llEmpty.visibility = View.VISIBLE
                    rvTransactions.visibility = View.GONE
                }
            })
    }
}
