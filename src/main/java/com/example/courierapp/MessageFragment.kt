/*
 * Shows a courier's chat rooms and notifications on a two-tab screen, fetching each list through
 * ApiClient whenever its tab is selected. The courier id is read from the session after the view
 * is inflated, and chats load first; until that id is known and nonzero, both loaders return
 * without sending a request. Selecting a tab switches which RecyclerView is visible and starts the
 * matching request. Each asynchronous reply checks the currently selected tab before it touches
 * any views, because both lists share one empty-state panel. Tapping a chat opens ChatActivity
 * with the chat and participant ids.
 */
package com.example.courierapp

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageFragment : Fragment() {

    private lateinit var tabLayout: TabLayout
    private lateinit var rvChats: RecyclerView
    private lateinit var rvNotifications: RecyclerView
    /**
     * The empty-state panel is shared by both tabs, so the last reply accepted for the selected
     * tab decides its icon and text.
     */
    private lateinit var llEmpty: LinearLayout
    private lateinit var ivEmptyIcon: ImageView
    private lateinit var tvEmptyTitle: TextView
    private lateinit var sessionManager: SessionManager

    /**
     * Zero means no courier is known yet. Both loaders return early while it stays 0, so switching
     * tabs before the session lookup finishes loads nothing.
     */
    private var courierId: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_message, container, false)
        
        sessionManager = SessionManager(requireContext())
        tabLayout = view.findViewById(R.id.tabLayoutMessage)
        rvChats = view.findViewById(R.id.rvChats)
        rvNotifications = view.findViewById(R.id.rvNotifications)
        llEmpty = view.findViewById(R.id.llEmptyMessage)
        ivEmptyIcon = view.findViewById(R.id.ivEmptyIcon)
        tvEmptyTitle = view.findViewById(R.id.tvEmptyTitle)

        rvChats.layoutManager = LinearLayoutManager(requireContext())
        rvNotifications.layoutManager = LinearLayoutManager(requireContext())

        // The lookup runs in a lifecycle-bound coroutine, so the tab listener below is registered
        // before the lookup completes. A null id becomes 0, and in that case no initial chat load
        // starts.
        lifecycleScope.launch {
            courierId = sessionManager.getCourierId() ?: 0
            if (courierId != 0) {
                loadChats()
            }
        }

        // Only a change of tab reloads a list, because onTabReselected does nothing. Position 0 is
        // chats, and any other position, including a null tab, counts as notifications.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position == 0) showChatTab() else showNotificationTab()
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        return view
    }

    /**
     * Every visit to a tab refetches its list and builds a new adapter instead of reusing earlier
     * data.
     */
    private fun showChatTab() {
        rvChats.visibility = View.VISIBLE
        rvNotifications.visibility = View.GONE
        loadChats()
    }

    private fun showNotificationTab() {
        rvChats.visibility = View.GONE
        rvNotifications.visibility = View.VISIBLE
        loadNotifications()
    }

    private fun loadChats() {
        if (courierId == 0) return

        ApiClient.getInstance(requireContext()).getChatList(courierId).enqueue(object : Callback<ChatListResponse> {
            override fun onResponse(call: Call<ChatListResponse>, response: Response<ChatListResponse>) {
                // A reply that lands after the courier switched tabs would take over the shared empty view.
                if (tabLayout.selectedTabPosition != 0) return
                // Comparing success with true makes a null body or a null flag count as failure.
                // That case shows the same empty state as an empty list.
                if (response.isSuccessful && response.body()?.success == true) {
                    val chats = response.body()?.data ?: emptyList()
                    if (chats.isNotEmpty()) {
                        llEmpty.visibility = View.GONE
                        // The click lambda reads courierId when a chat is tapped, not when the
                        // adapter is built.
                        rvChats.adapter = ChatRoomAdapter(chats) { chat ->
                            val intent = Intent(requireContext(), ChatActivity::class.java).apply {
                                putExtra("chat_id", chat.chat_id)
                                putExtra("courier_id", courierId)
                                putExtra("other_user_id", chat.other_user_id)
                                putExtra("other_user_name", chat.other_user_name)
                            }
                            startActivity(intent)
                        }
                    } else {
                        rvChats.visibility = View.GONE
                        showEmptyState("Belum ada obrolan aktif", R.drawable.ic_no_chat)
                    }
                } else {
                    rvChats.visibility = View.GONE
                    showEmptyState("Belum ada obrolan aktif", R.drawable.ic_no_chat)
                }
            }
            // A network failure shows its own message but leaves the chat list's visibility
            // unchanged.
            override fun onFailure(call: Call<ChatListResponse>, t: Throwable) {
                if (tabLayout.selectedTabPosition != 0) return
                showEmptyState("Gagal memuat chat", R.drawable.ic_no_chat)
            }
        })
    }

    private fun loadNotifications() {
        if (courierId == 0) return

        ApiClient.getInstance(requireContext()).getNotifications(courierId).enqueue(object : Callback<NotificationResponse> {
            override fun onResponse(call: Call<NotificationResponse>, response: Response<NotificationResponse>) {
                // This mirrors the chat guard: a notification reply is dropped if the user has
                // already switched back to tab 0.
                if (tabLayout.selectedTabPosition == 0) return
                if (response.isSuccessful && response.body()?.success == true) {
                    val notifs = response.body()?.data ?: emptyList()
                    if (notifs.isNotEmpty()) {
                        llEmpty.visibility = View.GONE
                        rvNotifications.adapter = NotificationAdapter(notifs) { notif ->
                            // Clicks are recognised by type but not acted on yet
                            when (notif.type) {
                                "ride", "food", "send" -> {
                                }
                                "shop" -> {
                                }
                            }
                        }
                    } else {
                        rvNotifications.visibility = View.GONE
                        showEmptyState("Belum ada notifikasi baru", R.drawable.ic_no_messages)
                    }
                } else {
                    rvNotifications.visibility = View.GONE
                    showEmptyState("Belum ada notifikasi baru", R.drawable.ic_no_messages)
                }
            }
            override fun onFailure(call: Call<NotificationResponse>, t: Throwable) {
                if (tabLayout.selectedTabPosition == 0) return
                showEmptyState("Gagal memuat notifikasi", R.drawable.ic_no_messages)
            }
        })
    }

    /**
     * This only reveals and fills the shared panel. Callers hide the relevant list themselves, and
     * a later non-empty result hides the panel again.
     */
    private fun showEmptyState(message: String, iconRes: Int) {
        llEmpty.visibility = View.VISIBLE
        tvEmptyTitle.text = message
        ivEmptyIcon.setImageResource(iconRes)
    }
}
