/*
 * Shows one courier order, fetched by the id passed in the intent, and moves it through its
 * delivery statuses. onCreate reads the courier id from the session and then calls
 * loadOrderDetail. Its response goes to displayData, which stores the order fields and sets what
 * is visible from orderType and currentStatus. Releasing the swipe slider calls handleMainAction,
 * which either sends the next status through updateStatus or first asks for a photo. The photo
 * comes from one of the camera or gallery launchers, is shrunk by compressImage, and is uploaded.
 * Each successful status change reloads the order and re-renders it, except "selesai", which opens
 * the rating dialog that closes the screen, and "dibatalkan", which closes it at once.
 */
package com.example.courierapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderDetailActivity : AppCompatActivity() {

    /**
     * -1 means no "order_id" extra was given; onCreate then never loads, and displayData later
     * overwrites it with the id the server returns.
     */
    private var orderId: Int = -1
    /**
     * Stays -1 until the session read in onCreate finishes, and checkUnreadChat does nothing while
     * it is -1.
     */
    private var courierId: Int = -1 
    /**
     * Shared by all three camera launchers: each opener sets it to a new file just before
     * launching, so a result always reads the most recent capture target.
     */
    private var photoFile: File? = null
    /**
     * Server status string that selects the slider text, the next step in handleMainAction, the
     * visible buttons and the geofence target; while it is empty, handleMainAction picks no next
     * status.
     */
    private var currentStatus: String = ""
    private var orderType: String = "" // Akan diisi dari API
    /**
     * The pickup and dropoff coordinates may be null, and openMaps then navigates by the address
     * text instead.
     */
    private var latPickup: Double? = null
    private var lngPickup: Double? = null
    private var latDropoff: Double? = null
    private var lngDropoff: Double? = null
    /**
     * Raw phone numbers handed to openWA, which normalises them at click time.
     */
    private var phoneSender: String? = null
    private var phoneReceiver: String? = null
    /**
     * -1 until an order with a customer is loaded; onResume, the chat button and the broadcast
     * receiver all compare against it.
     */
    private var customerId: Int = -1
    private var customerName: String? = null
    /**
     * Set to "Pelanggan" when the order has no sender name, and used as the chat title when
     * customerName is null.
     */
    private var senderName: String? = null
    private var receiverName: String? = null

    // Views
    private lateinit var tvOrderCode: TextView
    private lateinit var tvStatusLabel: TextView
    private lateinit var tvItemName: TextView
    private lateinit var tvNotes: TextView
    private lateinit var tvSenderName: TextView
    private lateinit var tvPickupAddress: TextView
    private lateinit var tvReceiverName: TextView
    private lateinit var tvDropoffAddress: TextView
    private lateinit var btnNavPickup: ImageView
    private lateinit var btnNavDropoff: ImageView
    private lateinit var btnChatWA: MaterialButton // Ke Pengirim
    private lateinit var btnChatApp: MaterialButton 
    private lateinit var btnChatReceiverWA: MaterialButton // Ke Penerima
    private lateinit var tvLabelKontakPengirim: TextView
    private lateinit var tvLabelKontakPenerima: TextView
    /**
     * Holds the unread count for the chat with this order's customer; checkUnreadChat shows or
     * hides it, and opening the chat hides it at once.
     */
    private lateinit var tvChatBadge: TextView 
    private lateinit var btnCancelOrder: MaterialButton
    private lateinit var btnHelpCS: MaterialButton
    private lateinit var layoutButtons: LinearLayout
    private lateinit var cardSwipeAction: MaterialCardView
    /**
     * Swipe control whose release handler in setupSlider triggers handleMainAction.
     */
    private lateinit var sliderAction: SeekBar
    private lateinit var tvSwipeHint: TextView
    private lateinit var labelPickupDetail: TextView
    private lateinit var labelDropoffDetail: TextView
    
    // Card Harga Final & Detail Barang
    private lateinit var cardPriceDetail: MaterialCardView
    private lateinit var tvDriverFare: TextView
    private lateinit var tvPaymentMethodDetail: TextView
    private lateinit var layoutItemDetail: LinearLayout
    /**
     * Gets one inflated row per item in displayData and is emptied before each render.
     */
    private lateinit var containerItems: LinearLayout
    private lateinit var layoutTotalItems: RelativeLayout
    private lateinit var dividerTotalItems: View
    private lateinit var tvTotalItemsPrice: TextView

    private lateinit var sessionManager: SessionManager

    companion object {
        /**
         * Local broadcast received while the screen is started; its "sender_id" extra is read as a
         * string.
         */
        const val ACTION_NEW_CHAT = "com.example.courierapp.NEW_CHAT"
        /**
         * Sent as a local broadcast after the order reaches "selesai", either through updateStatus
         * or through uploadBuktiFoto.
         */
        const val ACTION_REFRESH_WALLET = "com.example.courierapp.REFRESH_WALLET"
    }

    /**
     * Registered in onStart and unregistered in onStop, so it reacts only while the screen is
     * started. The arrival action is matched as a plain string literal, not through a constant.
     */
    private val orderDetailReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_NEW_CHAT -> {
                    // A missing or non-numeric extra gives -1. That matches customerId only before
                    // an order is loaded, and checkUnreadChat then returns early, so nothing
                    // happens.
                    val senderId = intent.getStringExtra("sender_id")?.toIntOrNull() ?: -1
                    if (senderId == customerId) {
                        checkUnreadChat()
                    }
                }
                "ACTION_ARRIVED" -> {
                    Toast.makeText(this@OrderDetailActivity, "Anda sudah berada di lokasi tujuan", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Any image picked through this launcher is compressed to 150 KB and sent by uploadBuktiFoto,
     * which sets the order to selesai. The proof dialog launches it for the gallery option.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { processAndUploadImage(it) }
    }

    /**
     * photoFile is the file whose URI was given to the camera app just before launch. It is kept
     * in saved state; if it is null when the result arrives, nothing is uploaded.
     */
    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            photoFile?.let { processAndUploadImage(Uri.fromFile(it)) }
        }
    }
    
    /**
     * The captured photo is compressed to at most 150 KB and sent by uploadNota, which moves the
     * order to "diambil" on success.
     */
    private val notaCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            photoFile?.let { rawFile ->
                lifecycleScope.launch { compressImage(Uri.fromFile(rawFile), 150)?.let { uploadNota(it) } }
            }
        }
    }

    /**
     * Same as the receipt camera flow but with a 180 KB limit, and the file is sent through
     * uploadTerimaBarang.
     */
    private val terimaBarangCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            photoFile?.let { rawFile ->
                lifecycleScope.launch { compressImage(Uri.fromFile(rawFile), 180)?.let { uploadTerimaBarang(it) } }
            }
        }
    }

    /**
     * Gallery counterpart of notaCameraLauncher; cancelling the picker gives a null uri and
     * nothing is uploaded.
     */
    private val pickImageNotaLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { picked ->
            lifecycleScope.launch { compressImage(picked, 150)?.let { uploadNota(it) } }
        }
    }

    /**
     * Gallery counterpart of terimaBarangCameraLauncher, with the same 180 KB limit.
     */
    private val pickImageTerimaLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { picked ->
            lifecycleScope.launch { compressImage(picked, 180)?.let { uploadTerimaBarang(it) } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Menjaga layar tetap menyala
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_order_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow only closes this screen.
        toolbar.setNavigationOnClickListener { finish() }

        sessionManager = SessionManager(this)
        // Restored when the screen was recreated while the camera app was open.
        photoFile = savedInstanceState?.getString("photo_file")?.let { File(it) }
        // The id comes from the launching intent; without it the detail request is never made.
        orderId = intent.getIntExtra("order_id", -1)
        // The courier id is read before loadOrderDetail starts, so the checkUnreadChat call from
        // displayData already has it.
        lifecycleScope.launch {
            courierId = sessionManager.getCourierId() ?: -1
            if (orderId != -1) {
                loadOrderDetail()
            }
        }

        // loadOrderDetail only enqueues a request, and its response later writes into the views
        // bound here.
        initViews()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the path is saved, and only when a capture target exists; onCreate rebuilds the
        // File from it.
        photoFile?.let { outState.putString("photo_file", it.path) }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(ACTION_NEW_CHAT)
            addAction("ACTION_ARRIVED")
        }
        // Both actions share one receiver, so a single unregister in onStop removes them both.
        LocalBroadcastManager.getInstance(this).registerReceiver(orderDetailReceiver, filter)
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the badge when the screen comes back, for example from ChatActivity. It is
        // skipped before the first load, when customerId is still -1.
        if (customerId != -1) {
            checkUnreadChat()
        }
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderDetailReceiver)
    }

    /**
     * Binds every view and wires its click listeners. It must run before displayData touches any
     * of these lateinit fields.
     */
    private fun initViews() {
        tvOrderCode = findViewById(R.id.tvOrderCode); tvStatusLabel = findViewById(R.id.tvStatusLabel)
        tvItemName = findViewById(R.id.tvItemName); tvNotes = findViewById(R.id.tvNotes)
        tvSenderName = findViewById(R.id.tvSenderName); tvPickupAddress = findViewById(R.id.tvPickupAddress)
        tvReceiverName = findViewById(R.id.tvReceiverName); tvDropoffAddress = findViewById(R.id.tvDropoffAddress)
        btnNavPickup = findViewById(R.id.btnNavPickup); btnNavDropoff = findViewById(R.id.btnNavDropoff)
        btnChatWA = findViewById(R.id.btnChatWA); btnChatApp = findViewById(R.id.btnChatApp)
        btnChatReceiverWA = findViewById(R.id.btnChatReceiverWA)
        tvLabelKontakPengirim = findViewById(R.id.tvLabelKontakPengirim)
        tvLabelKontakPenerima = findViewById(R.id.tvLabelKontakPenerima)
        tvChatBadge = findViewById(R.id.tvChatBadge)
        btnCancelOrder = findViewById(R.id.btnCancelOrder)
        btnHelpCS = findViewById(R.id.btnHelpCS)
        layoutButtons = findViewById(R.id.layoutButtons)
        cardSwipeAction = findViewById(R.id.cardSwipeAction)
        sliderAction = findViewById(R.id.sliderAction)
        tvSwipeHint = findViewById(R.id.tvSwipeHint)
        labelPickupDetail = findViewById(R.id.labelPickupDetail)
        labelDropoffDetail = findViewById(R.id.labelDropoffDetail)
        layoutItemDetail = findViewById(R.id.layoutItemDetail)
        containerItems = findViewById(R.id.containerItems)

        layoutTotalItems = findViewById(R.id.layoutTotalItems)
        dividerTotalItems = findViewById(R.id.dividerTotalItems)
        tvTotalItemsPrice = findViewById(R.id.tvTotalItemsPrice)

        cardPriceDetail = findViewById(R.id.cardPriceDetail)
        tvDriverFare = findViewById(R.id.tvDriverFare)
        tvPaymentMethodDetail = findViewById(R.id.tvPaymentMethodDetail)

        // Coordinates and address are read at click time, so navigation follows the latest loaded
        // order.
        btnNavPickup.setOnClickListener { openMaps(latPickup, lngPickup, tvPickupAddress.text.toString()) }
        btnNavDropoff.setOnClickListener { openMaps(latDropoff, lngDropoff, tvDropoffAddress.text.toString()) }
        btnChatWA.setOnClickListener { openWA(phoneSender) }
        btnChatReceiverWA.setOnClickListener { openWA(phoneReceiver) }
        // Does nothing until a customer id is known. The badge is hidden locally before the chat
        // opens, without waiting for the server.
        btnChatApp.setOnClickListener { 
            if (customerId != -1) {
                tvChatBadge.visibility = View.GONE
                val intent = Intent(this, ChatActivity::class.java).apply {
                    putExtra("courier_id", courierId)
                    putExtra("other_user_id", customerId)
                    putExtra("other_user_name", customerName ?: senderName)
                }
                startActivity(intent)
            }
        }
        btnCancelOrder.setOnClickListener { showCancelDialog() }
        // The help button sends a fixed number through openWA, so it gets the same normalisation
        // as the contact numbers.
        btnHelpCS.setOnClickListener { openWA("081200000000") }
        
        setupSlider()
    }

    /**
     * Fetches the courier's whole chat list and looks for the room whose other user is this
     * order's customer.
     */
    private fun checkUnreadChat() {
        if (courierId == -1 || customerId == -1) return
        
        ApiClient.getInstance(this).getChatList(courierId).enqueue(object : Callback<ChatListResponse> {
            override fun onResponse(call: Call<ChatListResponse>, response: Response<ChatListResponse>) {
                // An unsuccessful response leaves the badge as it was, and a network failure is
                // ignored.
                if (response.body()?.success == true) {
                    val rooms = response.body()?.data ?: return
                    val room = rooms.find { it.other_user_id == customerId }
                    // No matching room, or a count of 0, hides the badge.
                    if (room != null && room.unread_count > 0) {
                        tvChatBadge.text = room.unread_count.toString()
                        tvChatBadge.visibility = View.VISIBLE
                    } else {
                        tvChatBadge.visibility = View.GONE
                    }
                }
            }
            override fun onFailure(call: Call<ChatListResponse>, t: Throwable) {}
        })
    }

    private fun setupSlider() {
        sliderAction.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // With a max of 100, the hint fades as the thumb moves: progress 0 gives alpha
                // 1.0, 50 gives 0.5, and 100 gives 0.
                tvSwipeHint.alpha = 1 - (progress.toFloat() / 100)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Releasing at 90 or more counts as a completed swipe; anything less snaps back to
                // 0.
                if (seekBar.progress >= 90) {
                    seekBar.progress = 100
                    // Disabled so that the one second before the reset cannot start a second
                    // action.
                    seekBar.isEnabled = false
                    handleMainAction()
                    // The reset runs after 1000 ms whether or not the request succeeded; a
                    // successful status change also re-renders the screen through loadOrderDetail.
                    seekBar.postDelayed({ seekBar.progress = 0; seekBar.isEnabled = true; tvSwipeHint.alpha = 1.0f }, 1000)
                } else {
                    seekBar.progress = 0
                    tvSwipeHint.alpha = 1.0f
                }
            }
        })
    }

    /**
     * Called from onCreate, after a price edit and after most status changes; each successful
     * response fully re-renders the screen.
     */
    fun loadOrderDetail() {
        ApiClient.getInstance(this).getOrderDetail(orderId).enqueue(object : Callback<OrderDetailResponse> {
            override fun onResponse(call: Call<OrderDetailResponse>, response: Response<OrderDetailResponse>) {
                // The screen is filled only when both the HTTP status and the body's success flag
                // are good; other responses change nothing.
                if (response.isSuccessful && response.body()?.success == true) {
                    val data = response.body()?.data ?: return
                    displayData(data)
                }
            }
            override fun onFailure(call: Call<OrderDetailResponse>, t: Throwable) {
                Toast.makeText(this@OrderDetailActivity, "Gagal memuat detail", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Stores the order fields that later clicks and steps read, then rebuilds every visible
     * section from them.
     */
    private fun displayData(data: OrderItem) {
        currentStatus = data.status
        // A null type becomes "ride". A type matching no branch below leaves titles and labels as
        // they were.
        orderType = data.order_type?.lowercase() ?: "ride"
        orderId = data.id
        customerId = data.customer_id ?: -1
        customerName = data.customer_name
        phoneSender = data.no_hp_pengirim
        phoneReceiver = data.no_hp_penerima
        senderName = data.nama_pengirim ?: "Pelanggan"
        receiverName = data.nama_penerima ?: "Penerima"
        latPickup = data.pickup_lat
        lngPickup = data.pickup_lng
        latDropoff = data.dropoff_lat
        lngDropoff = data.dropoff_lng

        // Without an order code, id 42 shows as "ORD-42".
        tvOrderCode.text = data.order_code ?: "ORD-${orderId}"
        // For example, "dalam_perjalanan" shows as "DALAM PERJALANAN".
        tvStatusLabel.text = data.status.uppercase().replace("_", " ")
        tvItemName.text = data.item_barang ?: "-"
        tvNotes.text = "Catatan: " + (data.catatan ?: "-")
        tvSenderName.text = senderName
        tvPickupAddress.text = data.pickup_address
        tvReceiverName.text = receiverName
        tvDropoffAddress.text = data.dropoff_address
        
        // Tampilkan Harga & Pembayaran
        val formatRp = NumberFormat.getCurrencyInstance(Locale("id", "ID"))
        // Inserts a space after the "Rp" symbol wherever the Indonesian formatter produces it.
        tvDriverFare.text = formatRp.format(data.driver_net).replace("Rp", "Rp ")
        tvPaymentMethodDetail.text = (data.payment_method ?: "TUNAI").uppercase()

        // Render Rincian Daftar Barang
        containerItems.removeAllViews()
        val items = data.items_detail
        if (!items.isNullOrEmpty()) {
            layoutItemDetail.visibility = View.VISIBLE
            tvItemName.visibility = View.GONE // Sembunyikan teks statis barang
            val inflater = LayoutInflater.from(this)
            var totalItemsPrice = 0.0
            for (item in items) {
                val itemView = inflater.inflate(R.layout.item_order_detail_item, containerItems, false)
                val tvQtyName = itemView.findViewById<TextView>(R.id.tvItemQtyName)
                val tvPrice = itemView.findViewById<TextView>(R.id.tvItemPrice)
                
                tvQtyName.text = "${item.qty}x ${item.name}"
                tvPrice.text = formatRp.format(item.price).replace("Rp", "Rp ")
                // Sums quantity times unit price: 2 at 5000 plus 1 at 3000 gives 13000.
                totalItemsPrice += (item.qty * item.price)

                // Hanya Toko yang bisa setor harga satuan
                if (orderType == "shop" && currentStatus == "diterima") {
                    itemView.setOnClickListener { showEditPriceDialog(item.name, item.price) }
                }
                containerItems.addView(itemView)
            }

            // Tampilkan Total jika ada
            if (totalItemsPrice > 0) {
                dividerTotalItems.visibility = View.VISIBLE
                layoutTotalItems.visibility = View.VISIBLE
                tvTotalItemsPrice.text = formatRp.format(totalItemsPrice).replace("Rp", "Rp ")
            } else {
                dividerTotalItems.visibility = View.GONE
                layoutTotalItems.visibility = View.GONE
            }
        } else {
            tvItemName.visibility = View.VISIBLE
            tvItemName.text = data.item_barang ?: "-"
            dividerTotalItems.visibility = View.GONE
            layoutTotalItems.visibility = View.GONE
        }

        // Atur Judul dan Label berdasarkan Tipe Order dan Status (On-going vs Riwayat)
        when (orderType) {
            "food" -> {
                supportActionBar?.title = if (currentStatus == "selesai" || currentStatus == "dibatalkan") "Riwayat Antar Makanan" else "Antar Makanan"
                labelPickupDetail.text = "Lokasi Resto"; labelDropoffDetail.text = "Alamat Pengantaran"
                findViewById<TextView>(R.id.labelItem).text = "Daftar Pesanan"
                tvLabelKontakPengirim.visibility = View.GONE
                tvLabelKontakPenerima.visibility = View.GONE
                btnChatReceiverWA.visibility = View.GONE
            }
            "send" -> {
                supportActionBar?.title = if (currentStatus == "selesai" || currentStatus == "dibatalkan") "Riwayat Pengiriman" else "Pengiriman Paket"
                labelPickupDetail.text = "Alamat Pengirim"; labelDropoffDetail.text = "Alamat Penerima"
                findViewById<TextView>(R.id.labelItem).text = "Detail Barang"
                tvLabelKontakPengirim.visibility = View.VISIBLE
                tvLabelKontakPenerima.visibility = View.VISIBLE
                btnChatReceiverWA.visibility = View.VISIBLE
            }
            "shop" -> {
                supportActionBar?.title = if (currentStatus == "selesai" || currentStatus == "dibatalkan") "Riwayat Belanja" else "Belanjaan"
                labelPickupDetail.text = "Lokasi Toko"; labelDropoffDetail.text = "Alamat Pengantaran"
                findViewById<TextView>(R.id.labelItem).text = "Daftar Belanja"
                tvLabelKontakPengirim.visibility = View.GONE
                tvLabelKontakPenerima.visibility = View.GONE
                btnChatReceiverWA.visibility = View.GONE
            }
            "ride", "car" -> {
                // Ride and car orders hide the whole item section and the sender and receiver
                // contact controls.
                supportActionBar?.title = if (currentStatus == "selesai" || currentStatus == "dibatalkan") (if(orderType == "ride") "Riwayat Ride" else "Riwayat Car") else (if(orderType == "ride") "Detail Ride" else "Detail Car")
                labelPickupDetail.text = "Titik Penjemputan"; labelDropoffDetail.text = "Titik Tujuan"
                layoutItemDetail.visibility = View.GONE
                tvLabelKontakPengirim.visibility = View.GONE
                tvLabelKontakPenerima.visibility = View.GONE
                btnChatReceiverWA.visibility = View.GONE
            }
        }

        // Finished or cancelled orders lose every action control and show the price card instead.
        if (currentStatus == "selesai" || currentStatus == "dibatalkan") {
            btnNavPickup.visibility = View.GONE; btnNavDropoff.visibility = View.GONE
            layoutButtons.visibility = View.GONE; btnCancelOrder.visibility = View.GONE
            btnHelpCS.visibility = View.GONE; cardSwipeAction.visibility = View.GONE
            cardPriceDetail.visibility = View.VISIBLE 
        } else {
            btnNavPickup.visibility = View.VISIBLE; btnNavDropoff.visibility = View.VISIBLE
            layoutButtons.visibility = View.VISIBLE; cardSwipeAction.visibility = View.VISIBLE
            cardPriceDetail.visibility = View.GONE 
            // The slider text and badge are refreshed only for active orders.
            updateActionButton()
            checkUnreadChat() 

            // Cancelling is offered only before pickup; from "diambil" onward, the help button
            // takes its place.
            if (currentStatus == "diambil" || currentStatus == "dalam_perjalanan" || currentStatus == "terkirim") {
                btnCancelOrder.visibility = View.GONE; btnHelpCS.visibility = View.VISIBLE
            } else {
                btnCancelOrder.visibility = View.VISIBLE; btnHelpCS.visibility = View.GONE
            }
        }
        
        // Trigger Geofence ke data yang baru di-load
        setGeofenceTarget()
    }
    
    /**
     * Sends LocationService the pickup point while the order is "diterima" and the dropoff point
     * while it is "dalam_perjalanan"; other statuses send nothing.
     */
    private fun setGeofenceTarget() {
        if (currentStatus == "selesai" || currentStatus == "dibatalkan") return
        
        // Jika jemput (Ambil), radius target adalah pickup. Jika antar (perjalanan), target adalah dropoff.
        val targetLat = when (currentStatus) {
            "diterima" -> latPickup
            "dalam_perjalanan" -> latDropoff
            else -> null
        }
        val targetLng = when (currentStatus) {
            "diterima" -> lngPickup
            "dalam_perjalanan" -> lngDropoff
            else -> null
        }
        
        // Only the latitude is checked against 0.0, and a latitude of exactly 0.0 is treated as no
        // coordinate.
        if (targetLat != null && targetLng != null && targetLat != 0.0) {
            val intent = Intent(this, LocationService::class.java).apply {
                action = "ACTION_SET_TARGET"
                putExtra("lat", targetLat)
                putExtra("lng", targetLng)
            }
            startService(intent)
        }
    }

    /**
     * Prefills the current price and saves only a positive new value.
     */
    private fun showEditPriceDialog(itemName: String, currentPrice: Double) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_shop_item, null)
        val tvName = dialogView.findViewById<TextView>(R.id.tvItemNameDialog)
        val edtPrice = dialogView.findViewById<TextInputEditText>(R.id.edtItemPrice)
        
        tvName.text = itemName
        // The prefill drops the fraction: 12500.75 shows as "12500".
        edtPrice.setText(currentPrice.toInt().toString())
        
        AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("Simpan") { _, _ ->
                val newPrice = edtPrice.text.toString().toDoubleOrNull() ?: 0.0
                if (newPrice > 0) {
                    updateItemPrice(itemName, newPrice)
                }
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * The item is identified by its name. A successful save reloads the order, which rebuilds the
     * rows and the total.
     */
    private fun updateItemPrice(itemName: String, newPrice: Double) {
        ApiClient.getInstance(this).updateShopItemPrice(orderId, itemName, newPrice).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    loadOrderDetail() // Refresh data
                }
            }
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
        })
    }

    /**
     * Picks the slider text for the current step; a status not listed hides the slider card.
     */
    private fun updateActionButton() {
        when(currentStatus) {
            "diterima" -> {
                if (orderType == "shop") tvSwipeHint.text = "UNGGAH NOTA & MULAI ANTAR"
                else if (orderType == "send") tvSwipeHint.text = "AMBIL FOTO BARANG & MULAI"
                else tvSwipeHint.text = "SAYA SUDAH DI LOKASI JEMPUT"
            }
            "diambil" -> tvSwipeHint.text = "MULAI PENGANTARAN"
            "dalam_perjalanan" -> tvSwipeHint.text = "SAMPAI DI TUJUAN"
            "terkirim" -> tvSwipeHint.text = "KONFIRMASI SELESAI"
            else -> cardSwipeAction.visibility = View.GONE
        }
    }

    /**
     * Maps the current status to the next one. Steps that need a photo open a source dialog and
     * return early, and the status change then happens after the upload succeeds.
     */
    private fun handleMainAction() {
        val nextStatus = when(currentStatus) {
            "diterima" -> {
                // Shop and send orders need a receipt or item photo before "diambil"; other types
                // move straight there.
                if (orderType == "shop") { showNotaSourceDialog(); return }
                if (orderType == "send") { showTerimaBarangSourceDialog(); return }
                "diambil"
            }
            "diambil" -> "dalam_perjalanan"
            "dalam_perjalanan" -> "terkirim"
            "terkirim" -> {
                // Send, shop and food orders finish only through a proof photo sent by
                // uploadBuktiFoto; ride and car orders go straight to "selesai".
                if (orderType == "send" || orderType == "shop" || orderType == "food") {
                    showImageSourceDialog(); return
                } else "selesai"
            }
            else -> ""
        }
        // An empty result, from a status not listed above, sends nothing.
        if (nextStatus.isNotEmpty()) updateStatus(nextStatus)
    }

    private fun showNotaSourceDialog() {
        val options = arrayOf("Ambil Foto Nota (Kamera)", "Pilih dari Galeri")
        // Item 0 is the camera and item 1 the gallery.
        AlertDialog.Builder(this).setTitle("Unggah Nota Belanja").setItems(options) { _, which ->
            if (which == 0) openNotaCamera() else pickImageNotaLauncher.launch("image/*")
        }.show()
    }

    private fun showTerimaBarangSourceDialog() {
        val options = arrayOf("Ambil Foto Barang (Kamera)", "Pilih dari Galeri")
        AlertDialog.Builder(this).setTitle("Bukti Terima Barang").setItems(options) { _, which ->
            if (which == 0) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Assigned before launch so that terimaBarangCameraLauncher and
                // onSaveInstanceState see the same file.
                photoFile = createTempImageFile("terima"); photoFile?.let { file ->
                    val photoUri: Uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
                    // The camera app writes the full photo into this content URI, not into the
                    // result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    terimaBarangCameraLauncher.launch(intent)
                }
            } else pickImageTerimaLauncher.launch("image/*")
        }.show()
    }

    private fun openNotaCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        photoFile = createTempImageFile("nota")
        photoFile?.let { file ->
            val photoUri: Uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            notaCameraLauncher.launch(intent)
        }
    }

    /**
     * Sends the receipt under "foto_nota"; success advances the order to "diambil".
     */
    fun uploadNota(file: File) {
        val body = MultipartBody.Part.createFormData("foto_nota", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        ApiClient.getInstance(this).uploadNotaShop(orderId, body).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) { if(response.isSuccessful && response.body()?.success == true) updateStatus("diambil") }
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
        })
    }

    /**
     * Sends the item photo under "foto_terima_barang"; a rejected upload shows the server's
     * message, or "Gagal upload" when there is none.
     */
    fun uploadTerimaBarang(file: File) {
        val body = MultipartBody.Part.createFormData("foto_terima_barang", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        ApiClient.getInstance(this).uploadTerimaBarang(orderId, body).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) { if(response.isSuccessful && response.body()?.success == true) updateStatus("diambil") else Toast.makeText(this@OrderDetailActivity, response.body()?.message ?: "Gagal upload", Toast.LENGTH_SHORT).show() }
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
        })
    }

    /**
     * The dialog cannot be dismissed, so the courier must pick a source, although closing the
     * picker or camera afterwards still uploads nothing.
     */
    private fun showImageSourceDialog() {
        val options = arrayOf("Ambil Foto (Kamera)", "Pilih dari Galeri")
        AlertDialog.Builder(this).setTitle("Kirim Bukti Pengiriman").setItems(options) { _, which ->
            if (which == 0) openStandardCamera() else pickImageLauncher.launch("image/*")
        }.setCancelable(false).show()
    }

    private fun openStandardCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The new file becomes the target read back by cameraLauncher.
        photoFile = createTempImageFile("bukti")
        photoFile?.let { file ->
            val photoUri: Uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            cameraLauncher.launch(intent)
        }
    }

    /**
     * Only builds the path in cacheDir, named by the current time in milliseconds; the camera app
     * or the compressor creates the file.
     */
    private fun createTempImageFile(prefix: String): File = File(cacheDir, "${prefix}_capture_${System.currentTimeMillis()}.jpg")
    /**
     * Asks for confirmation first; a confirmed cancel goes through updateStatus, which closes the
     * screen on success.
     */
    private fun showCancelDialog() { AlertDialog.Builder(this).setTitle("Batalkan Pesanan").setMessage("Apakah Anda yakin ingin membatalkan pesanan ini?").setPositiveButton("Ya, Batalkan") { _, _ -> updateStatus("dibatalkan") }.setNegativeButton("Tidak", null).show() }

    /**
     * After a successful change, "selesai" refreshes the wallet and asks for a rating,
     * "dibatalkan" closes the screen, and any other status reloads the order. Failures are silent.
     */
    private fun updateStatus(status: String) {
        ApiClient.getInstance(this).updateOrderStatus(orderId, status).enqueue(object : Callback<UpdateOrderResponse> {
            override fun onResponse(call: Call<UpdateOrderResponse>, response: Response<UpdateOrderResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    when (status) {
                        "selesai" -> {
                            LocalBroadcastManager.getInstance(this@OrderDetailActivity).sendBroadcast(Intent(ACTION_REFRESH_WALLET))
                            showRatingDialog()
                        }
                        "dibatalkan" -> finish()
                        else -> loadOrderDetail()
                    }
                }
            }
            override fun onFailure(call: Call<UpdateOrderResponse>, t: Throwable) {}
        })
    }

    /**
     * Proof photos use a 150 KB limit and go to uploadBuktiFoto, which completes the order.
     */
    private fun processAndUploadImage(uri: Uri) { lifecycleScope.launch { compressImage(uri, 150)?.let { uploadBuktiFoto(it) } } }

    /**
     * Runs on the IO dispatcher. It decodes the image, shrinks it to at most 1024 px on each side,
     * and saves JPEGs at falling quality until one fits.
     */
    suspend fun compressImage(uri: Uri, maxKb: Int): File? = withContext(Dispatchers.IO) {
        try {
            var bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) return@withContext null
            // The scale keeps the aspect ratio: 4000x3000 (ratio 1.33) becomes 1024x768, and
            // 3000x4000 (ratio 0.75) becomes 768x1024.
            if (bitmap.width > 1024 || bitmap.height > 1024) {
                val ratio = bitmap.width.toFloat() / bitmap.height
                bitmap = if (ratio > 1) Bitmap.createScaledBitmap(bitmap, 1024, (1024 / ratio).toInt(), true) else Bitmap.createScaledBitmap(bitmap, (1024 * ratio).toInt(), 1024, true)
            }
            // Quality tries 90, 80, down to 20, each into a new file. The first file of at most
            // maxKb*1024 bytes is returned, for 150 that is 153600 bytes, and if none fits, the
            // quality-20 file is returned anyway.
            var quality = 90; var file: File
            do {
                file = File(cacheDir, "temp_${System.currentTimeMillis()}.jpg")
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
                if (file.length() <= maxKb * 1024) break; quality -= 10
            } while (quality > 10)
            file
        } catch (e: Exception) { null }
    }

    /**
     * Completes the order by sending "selesai" together with the photo part "foto_bukti"; success
     * follows the same path as "selesai" in updateStatus.
     */
    private fun uploadBuktiFoto(file: File) {
        val body = MultipartBody.Part.createFormData("foto_bukti", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        ApiClient.getInstance(this).updateOrderStatus(orderId, "selesai", body).enqueue(object : Callback<UpdateOrderResponse> {
            override fun onResponse(call: Call<UpdateOrderResponse>, response: Response<UpdateOrderResponse>) { if (response.isSuccessful && response.body()?.success == true) { LocalBroadcastManager.getInstance(this@OrderDetailActivity).sendBroadcast(Intent(ACTION_REFRESH_WALLET)); showRatingDialog() } }
            override fun onFailure(call: Call<UpdateOrderResponse>, t: Throwable) { Toast.makeText(this@OrderDetailActivity, "Kesalahan jaringan", Toast.LENGTH_SHORT).show() }
        })
    }

    /**
     * Cannot be dismissed with back. Both buttons end in finish, and sending the rating closes the
     * screen whatever the response.
     */
    fun showRatingDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_rating, null)
        val layoutSender = view.findViewById<LinearLayout>(R.id.layoutRatingSender); val labelSender = view.findViewById<TextView>(R.id.tvLabelSender)
        val ratingSender = view.findViewById<RatingBar>(R.id.ratingSender); val ratingReceiver = view.findViewById<RatingBar>(R.id.ratingReceiver)
        val edtFeedback = view.findViewById<TextInputEditText>(R.id.edtFeedback)
        // Ride and car orders rate only the receiver; the other types also show a sender rating
        // with a label for their type.
        when(orderType) {
            "ride", "car" -> layoutSender.visibility = View.GONE
            "food" -> { layoutSender.visibility = View.VISIBLE; labelSender.text = "Rating Restoran" }
            "send" -> { layoutSender.visibility = View.VISIBLE; labelSender.text = "Rating Pengirim Paket" }
            "shop" -> { layoutSender.visibility = View.VISIBLE; labelSender.text = "Rating Toko / Merchant" }
        }
        AlertDialog.Builder(this).setView(view).setCancelable(false).setPositiveButton("Kirim Rating") { _, _ ->
            val senderRating = if (layoutSender.visibility == View.VISIBLE) ratingSender.rating.toInt() else 5
            ApiClient.getInstance(this).submitRating(orderId, courierId, senderRating, ratingReceiver.rating.toInt(), edtFeedback.text.toString().trim()).enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) { finish() }
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) { finish() }
            })
        }.setNegativeButton("Nanti Saja") { _, _ -> finish() }.show()
    }

    private fun openMaps(lat: Double?, lng: Double?, address: String) {
        // Coordinates are used only when both are present; otherwise the address text is
        // URI-encoded and used as the query.
        val uri = if (lat != null && lng != null) Uri.parse("google.navigation:q=$lat,$lng") else Uri.parse("google.navigation:q=${Uri.encode(address)}")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply { setPackage("com.google.android.apps.maps") }
        // Restricted to the maps app's package; when no activity can handle it, a toast is shown
        // instead.
        if (intent.resolveActivity(packageManager) != null) startActivity(intent)
        else Toast.makeText(this, "Aplikasi Google Maps tidak ditemukan", Toast.LENGTH_SHORT).show()
    }

    /**
     * Spaces and "+" are removed, and a leading 0 becomes the 62 country code. For example, "0812
     * 3456" becomes "628123456", and "+62 812" becomes "62812". A null phone does nothing.
     */
    private fun openWA(phone: String?) { phone?.let { var p = it.replace(" ", "").replace("+", ""); if (p.startsWith("0")) p = "62" + p.substring(1); val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$p")); startActivity(intent) } }
}
