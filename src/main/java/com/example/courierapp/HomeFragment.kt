/*
 * Drives the courier home screen: an osmdroid map with the courier's live position, an
 * online/offline switch, and a panel showing the current assigned order. The online flag lives in
 * SessionManager as the "keterangan" value ("on"/"off"). Flipping the switch runs the permission
 * checks, then updateWorkingStatus, which writes the flag to the server and the session and starts
 * or stops LocationService. A collector on that flag drives the switch and status UI. Orders load
 * on view creation, on every onStart and on each NEW_ORDER local broadcast; the first order
 * becomes the active one, and its pickup or dropoff point is routed through OSRM and drawn on the
 * map.
 */
package com.example.courierapp

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonParser

import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment that wires session flows, REST calls and map overlays to one layout; several members
 * are internal so other code in the module can call them directly.
 */
class HomeFragment : Fragment() {

    /**
     * Zero means the id has not been read from the session yet; every loader checks for it and
     * does nothing while it is zero.
     */
    private var courierId: Int = 0
    private lateinit var tvGreeting: TextView
    private lateinit var tvStatusText: TextView
    private lateinit var rvRecentOrders: RecyclerView
    private lateinit var tvEmptyMessage: TextView
    internal lateinit var ivProfileTop: ImageView
    internal lateinit var sessionManager: SessionManager
    private lateinit var switchStatus: SwitchMaterial
    private lateinit var lottieRadar: LottieAnimationView
    private lateinit var map: MapView
    private var locationOverlay: MyLocationNewOverlay? = null
    private lateinit var btnMyLocation: MaterialCardView
    private lateinit var btnZoomIn: MaterialCardView
    private lateinit var btnZoomOut: MaterialCardView
    private var roadOverlay: Polyline? = null
    private var destinationMarker: Marker? = null

    private lateinit var bottomSheetActiveOrder: LinearLayout
    private lateinit var llEmptyState: MaterialCardView
    /**
     * -1 means there is no active order; any other value is the id of the first assigned order and
     * keeps the switch locked on.
     */
    private var activeOrderId: Int = -1
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>

    /**
     * Read from a JVM system property with a built-in fallback; profile photo URLs are built by
     * appending a folder and a filename, so the value must end with a slash.
     */
    val BASE_URL_UPLOAD = System.getProperty("courier.upload.url", "https://courier-upload.example/upload/")

    /**
     * Registered only between onStart and onStop, so broadcasts sent while the fragment is stopped
     * are missed; onStart's own reload covers that gap.
     */
    private val orderReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only NEW_ORDER triggers a reload; REFRESH_WALLET is also in the filter but falls
            // through here unhandled.
            if (intent?.action == "com.example.courierapp.NEW_ORDER") {
                if (courierId != 0) {
                    loadRecentOrders(courierId)
                }
            }
        }
    }

    /**
     * Created as a property initializer so it is registered before the fragment reaches STARTED,
     * which the activity-result API requires.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            val fineLocation = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
            
            // Only fine location decides the outcome; a denied coarse or notification permission
            // does not block going online.
            if (fineLocation) {
                // Berhasil izin dasar, sekarang cek izin Background (Always Allow) untuk Android 10+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    checkBackgroundLocationPermission()
                } else {
                    updateWorkingStatus(true)
                }
                setupMapLocation()
            } else {
                // Denial turns the switch back off locally; no status update is sent to the
                // server.
                switchStatus.isChecked = false
                updateStatusUI(false)
                Toast.makeText(requireContext(), "Izin lokasi diperlukan", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid reads its configuration (user agent, cache paths) from these preferences, so
        // this must run before the MapView is inflated in onCreateView.
        Configuration.getInstance().load(requireContext(), requireActivity().getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        
        map = view.findViewById(R.id.map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.controller.setZoom(17.5)

        btnMyLocation = view.findViewById(R.id.btnMyLocation)
        btnZoomIn = view.findViewById(R.id.btnZoomIn)
        btnZoomOut = view.findViewById(R.id.btnZoomOut)

        btnMyLocation.setOnClickListener {
            locationOverlay?.myLocation?.let { loc ->
                map.controller.animateTo(loc)
            }
        }

        btnZoomIn.setOnClickListener {
            map.controller.zoomIn()
        }

        btnZoomOut.setOnClickListener {
            map.controller.zoomOut()
        }

        // Safe to call before the other views are bound because it touches only the map; without
        // permission it does nothing, and the permission flows call it again later.
        setupMapLocation()

        tvGreeting = view.findViewById(R.id.tvGreeting)
        tvStatusText = view.findViewById(R.id.tvStatusText)
        rvRecentOrders = view.findViewById(R.id.rvRecentOrders)
        ivProfileTop = view.findViewById(R.id.ivProfileTop)
        llEmptyState = view.findViewById(R.id.llEmptyState)
        switchStatus = view.findViewById(R.id.switchStatus)
        lottieRadar = view.findViewById(R.id.lottieRadar)
        tvEmptyMessage = view.findViewById(R.id.tvEmptyMessage)
        bottomSheetActiveOrder = view.findViewById(R.id.bottomSheetActiveOrder)

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetActiveOrder)
        // The active-order sheet starts hidden and is shown only once loadRecentOrders finds an
        // order.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        rvRecentOrders.layoutManager = LinearLayoutManager(requireContext())

        // Must exist before the collectors below start, since each one reads a flow from it.
        sessionManager = SessionManager(requireContext())

        ivProfileTop.setOnClickListener {
            startActivity(Intent(requireContext(), ProfileActivity::class.java))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            sessionManager.courierName.collectLatest { name ->
                if (!name.isNullOrEmpty()) {
                    // Title-cases each space-separated word, for example "budi santoso" becomes
                    // "Budi Santoso"; double spaces produce empty words, which are kept as they
                    // are.
                    val formattedName = name.split(" ").joinToString(" ") { word ->
                        word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                    }
                    tvGreeting.text = "Halo, $formattedName"
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            sessionManager.courierFoto.collectLatest { filename ->
                if (!filename.isNullOrEmpty()) {
                    val fullUrl = "${BASE_URL_UPLOAD}foto_profil_kurir/$filename"
                    // The timestamp signature plus disabled disk and memory caches make every
                    // emission fetch the photo again, so a changed picture under the same filename
                    // shows up.
                    Glide.with(this@HomeFragment)
                        .load(fullUrl)
                        .signature(ObjectKey(System.currentTimeMillis().toString()))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .placeholder(R.drawable.ic_profile_placeholder)
                        .into(ivProfileTop)
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // distinctUntilChanged skips repeated equal values, so the service start and UI update
            // run only when the stored flag actually changes.
            sessionManager.courierKeterangan.distinctUntilChanged().collectLatest { keterangan ->
                val isOnline = keterangan == "on"
                // Setting isChecked from code does not fire the click listener, so this sync
                // cannot trigger another status update.
                if (switchStatus.isChecked != isOnline) {
                    switchStatus.isChecked = isOnline
                }
                updateStatusUI(isOnline)

                // Only starts the service here; stopping is done by updateWorkingStatus when the
                // courier goes offline.
                if (isOnline) {
                    startLocationService()
                }
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // This is the only place courierId is set; until this coroutine runs, the receiver and
            // onStart skip loading orders.
            courierId = sessionManager.getCourierId() ?: 0
            if (courierId != 0) {
                loadRecentOrders(courierId)
                refreshProfileData()
            }
        }

        // By the time this runs the switch has already toggled, so isChecked holds the state the
        // user is asking for.
        switchStatus.setOnClickListener {
            if (activeOrderId != -1) {
                // With an active order, going offline is refused and the switch is forced back on.
                switchStatus.isChecked = true
                Toast.makeText(requireContext(), "Selesaikan pesanan Anda terlebih dahulu", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (switchStatus.isChecked) {
                checkLocationPermissionsAndStatus()
            } else {
                updateWorkingStatus(false)
            }
        }

        return view
    }

    /**
     * Without fine-location permission this does nothing. With it, it builds a fresh location
     * overlay that follows the courier, then centers the map on the last known GPS fix if there is
     * one.
     */
    private fun setupMapLocation() {
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val gpsMyLocationProvider = GpsMyLocationProvider(requireContext())
            // A second call (going online, a new grant) replaces the overlay, so the old one stops.
            locationOverlay?.let { it.disableMyLocation(); map.overlays.remove(it) }
            locationOverlay = MyLocationNewOverlay(gpsMyLocationProvider, map)

            // Renders the drawable into a bitmap of its intrinsic size, because the overlay takes
            // bitmaps for both the standing and the moving icon.
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_lokasi_kurir)?.let { drawable ->
                val icon = Bitmap.createBitmap(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(icon)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)

                locationOverlay?.setPersonIcon(icon)
                locationOverlay?.setDirectionIcon(icon)
                // Puts the hotspot at the bitmap's center so the icon sits centered on the fix
                // instead of hanging from its top-left corner.
                locationOverlay?.setPersonHotspot(icon.width / 2f, icon.height / 2f)
            }

            locationOverlay?.enableMyLocation()
            locationOverlay?.enableFollowLocation()
            locationOverlay?.setDrawAccuracyEnabled(false)
            map.overlays.add(locationOverlay)

            val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The call is declared to need location permission, so a SecurityException is treated
            // the same as having no fix.
            val lastLocation = try {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } catch (e: SecurityException) { null }

            if (lastLocation != null) {
                val startPoint = GeoPoint(lastLocation.latitude, lastLocation.longitude)
                map.controller.setCenter(startPoint)
            }
        }
    }

    /**
     * Sets the switch colors, status text and radar animation from the online flag; the track uses
     * the same color as the thumb at alpha 100 of 255.
     */
    internal fun updateStatusUI(isOnline: Boolean) {
        val colorActive = Color.parseColor("#4CAF50")
        val colorInactive = Color.parseColor("#999999")

        switchStatus.thumbTintList = ColorStateList.valueOf(if (isOnline) colorActive else colorInactive)
        switchStatus.trackTintList = ColorStateList.valueOf(if (isOnline) colorActive else colorInactive).withAlpha(100)

        tvStatusText.text = if (isOnline) "Status: Aktif" else "Status: Istirahat"
        tvStatusText.setTextColor(if (isOnline) Color.parseColor("#4CAF50") else Color.parseColor("#757575"))
        
        if (isOnline) {
            // The radar stays paused while an order is active, even when the courier is online.
            if (activeOrderId == -1) {
                lottieRadar.playAnimation()
            }
            tvEmptyMessage.text = "Mencari pesanan di sekitar Anda..."
        } else {
            lottieRadar.pauseAnimation()
            tvEmptyMessage.text = "Aktifkan status untuk mulai bekerja"
        }
    }

    /**
     * Collects fine and coarse location, plus POST_NOTIFICATIONS on API 33 and later, and asks
     * only for those not yet granted. If none are missing, it moves straight on to the background
     * check and map setup.
     */
    private fun checkLocationPermissionsAndStatus() {
        val permissionsToRequest = mutableListOf<String>(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val missingPermissions = permissionsToRequest.filter {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isEmpty()) {
            // Izin dasar sudah ada, cek Background (Always Allow)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkBackgroundLocationPermission()
            } else {
                updateWorkingStatus(true)
            }
            setupMapLocation()
        } else {
            requestPermissionLauncher.launch(missingPermissions.toTypedArray())
        }
    }

    /**
     * The SDK check repeats the callers' check so this method stays correct if it is called from
     * elsewhere; below API 29 background location comes with the normal grant.
     */
    private fun checkBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasBackground = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            if (hasBackground) {
                updateWorkingStatus(true)
            } else {
                showBackgroundPermissionDialog()
            }
        } else {
            updateWorkingStatus(true)
        }
    }

    /**
     * Background location cannot be requested in the same prompt as foreground location, so the
     * user is sent to the app's settings page instead.
     */
    private fun showBackgroundPermissionDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("Izin Lokasi")
            .setMessage("Pilih 'Izinkan sepanjang waktu' di pengaturan agar tetap bisa menerima pesanan.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                try {
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", requireActivity().packageName, null)
                    startActivity(intent)
                } catch (e: Exception) {
                    // Falls back to the general location settings screen if the app details screen
                    // cannot be opened.
                    startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            }
            .setNegativeButton("Batal") { _, _ ->
                switchStatus.isChecked = false
                updateStatusUI(false)
            }
            .show()
    }

    /**
     * Returns quietly when the fragment is detached. On API 26 and later a foreground-service
     * start is needed for a service running location work in the background.
     */
    internal fun startLocationService() {
        val context = context ?: return
        val serviceIntent = Intent(context, LocationService::class.java).apply {
            action = "ACTION_START"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }

    internal fun stopLocationService() {
        val context = context ?: return
        val serviceIntent = Intent(context, LocationService::class.java).apply {
            action = "ACTION_STOP"
        }
        // Stopping is sent as an intent through startService, so LocationService handles it as an
        // action rather than being stopped directly.
        context.startService(serviceIntent)
    }

    /**
     * Fetches the profile, saves it into the session and sets the status UI from its "keterangan"
     * value; network failures are ignored.
     */
    internal fun refreshProfileData() {
        if (courierId == 0) return
        ApiClient.getInstance(requireContext()).getCourierProfile(courierId).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                // isAdded prevents touching views or the view lifecycle after the fragment has
                // been detached while the call was in flight.
                if (isAdded) response.body()?.let { loginResponse ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        sessionManager.saveCourier(loginResponse)
                        val isOnline = loginResponse.data?.keterangan == "on"
                        updateStatusUI(isOnline)
                    }
                }
            }
            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {}
        })
    }

    /**
     * Sends "on" or "off" to the server. The switch already shows the requested state, so success
     * only has to persist the flag, reload the profile and start or stop the location service.
     */
    private fun updateWorkingStatus(isOnline: Boolean) {
        if (courierId == 0) return
        val keteranganVal = if (isOnline) "on" else "off"
        viewLifecycleOwner.lifecycleScope.launch {
            ApiClient.getInstance(requireContext()).updateCourierStatus(courierId, keteranganVal).enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    if (!isAdded) return
                    if (response.body()?.success == true) {
                        viewLifecycleOwner.lifecycleScope.launch {
                            sessionManager.updateKeterangan(keteranganVal)
                            refreshProfileData()
                        }
                        if (isOnline) startLocationService() else stopLocationService()
                    } else {
                        // The server refused, so the switch and UI return to the opposite of what
                        // was requested; requesting online, for example, puts them back to
                        // offline.
                        switchStatus.isChecked = !isOnline
                        updateStatusUI(!isOnline)
                        Toast.makeText(requireContext(), response.body()?.message ?: "Gagal", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    switchStatus.isChecked = !isOnline
                    updateStatusUI(!isOnline)
                }
            })
        }
    }

    /**
     * Treats the first returned order as the active one while listing all orders in the
     * RecyclerView. An empty list, an unsuccessful body or a non-success flag all clear the active
     * order and the route.
     */
    private fun loadRecentOrders(courierId: Int) {
        ApiClient.getInstance(requireContext()).getAssignedOrders(courierId)
            .enqueue(object : Callback<OrdersResponse> {

                override fun onResponse(
                    call: Call<OrdersResponse>,
                    response: Response<OrdersResponse>
                ) {
                    val orders = response.body()?.data

                    // All three conditions must hold: HTTP success, the body's success flag, and
                    // at least one order.
                    if (response.isSuccessful && response.body()?.success == true && !orders.isNullOrEmpty()) {
                        val order = orders[0]
                        activeOrderId = order.id
                        bottomSheetActiveOrder.visibility = View.VISIBLE
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                        llEmptyState.visibility = View.GONE
                        lottieRadar.pauseAnimation()

                        rvRecentOrders.adapter = OrdersAdapter(orders) { selectedOrder ->

                            val intent = Intent(
                                requireContext(),
                                OrderDetailActivity::class.java
                            )

                            intent.putExtra("order_id", selectedOrder.id)
                            startActivity(intent)
                        }
                        
                        // A route is drawn only when the overlay already has a fix; if it has
                        // none, no route appears until the next reload.
                        val currentLocation = locationOverlay?.myLocation
                        if (currentLocation != null) {
                            // While the status is "diterima" the route targets the pickup point;
                            // any other status targets the dropoff.
                            val targetLat = if (order.status == "diterima") order.pickup_lat else order.dropoff_lat
                            val targetLng = if (order.status == "diterima") order.pickup_lng else order.dropoff_lng
                            
                            // A latitude of exactly 0.0 is treated as unset and skips routing.
                            if (targetLat != null && targetLng != null && targetLat != 0.0) {
                                fetchRoute(
                                    currentLocation,
                                    GeoPoint(targetLat, targetLng)
                                )
                            }
                        }

                    } else {
                        activeOrderId = -1
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                        bottomSheetActiveOrder.visibility = View.GONE
                        llEmptyState.visibility = View.VISIBLE
                        clearMapRoutes()
                        // The radar restarts only if the courier is online.
                        if (switchStatus.isChecked) {
                            lottieRadar.playAnimation()
                        }
                    }
                }

                override fun onFailure(call: Call<OrdersResponse>, t: Throwable) {}
            })
    }

    /**
     * Runs the HTTP call and JSON parsing on the IO dispatcher, then switches to Main for overlay
     * changes. Any error, including a missing geometry field, is only logged.
     */
    private fun fetchRoute(start: GeoPoint, end: GeoPoint) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // OSRM expects each coordinate as longitude,latitude; geometries=polyline asks for
                // the precision-5 encoded polyline that decodePolyline reads.
                val urlString = System.getProperty("courier.route.url", "https://router.project-osrm.org") + "/route/v1/driving/${start.longitude},${start.latitude};${end.longitude},${end.latitude}?overview=full&geometries=polyline"
                val url = URL(urlString)
                val response = url.readText()
                val json = JsonParser.parseString(response).asJsonObject
                val routes = json.getAsJsonArray("routes")
                if (routes != null && routes.size() > 0) {
                    val firstRoute = routes.get(0).asJsonObject
                    val encodedGeometry = firstRoute.get("geometry").asString
                    val points = decodePolyline(encodedGeometry)
                    withContext(Dispatchers.Main) { displayRoute(points, end) }
                }
            } catch (e: Exception) { Log.e("HomeFragment", "Error fetching route: ${e.message}") }
        }
    }

    /**
     * Clearing first keeps at most one route line and one destination marker on the map.
     */
    internal fun displayRoute(points: List<GeoPoint>, destination: GeoPoint) {
        clearMapRoutes()
        roadOverlay = Polyline(map).apply {
            setPoints(points)
            outlinePaint.color = Color.parseColor("#2196F3")
            outlinePaint.strokeWidth = 12.0f
        }
        map.overlays.add(roadOverlay)
        destinationMarker = Marker(map).apply {
            position = destination
            // The bottom-center anchor puts the tip of the pin on the destination instead of the
            // middle of the icon.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_lokasi)?.apply {
                setTint(Color.RED)
            }
            title = "Lokasi Tujuan"
        }
        map.overlays.add(destinationMarker)
        // Overlay list changes are not drawn until the map is invalidated.
        map.invalidate()
    }

    private fun clearMapRoutes() {
        roadOverlay?.let { map.overlays.remove(it) }
        destinationMarker?.let { map.overlays.remove(it) }
        roadOverlay = null
        destinationMarker = null
        map.invalidate()
    }

    /**
     * Decodes the encoded polyline format: for each point, one latitude delta and one longitude
     * delta, each built from 5-bit chunks, summed into running totals in units of 1e-5 degrees.
     */
    internal fun decodePolyline(encoded: String): List<GeoPoint> {
        val poly = ArrayList<GeoPoint>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character's code minus 63 gives a chunk; a value of 0x20 or more means
                // another chunk follows, and the low five bits are data, shifted in least
                // significant first.
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            // The lowest bit carries the sign. "A" gives 2, even, so the delta is +1; "@" gives 1,
            // odd, so (0).inv() is -1; "?" gives 0, a delta of 0.
            val dlat = if ((result and 0x01) != 0) (result shr 1).inv() else (result shr 1)
            lat += dlat
            shift = 0
            result = 0
            do {
                b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if ((result and 0x01) != 0) (result shr 1).inv() else (result shr 1)
            lng += dlng
            // The running totals are scaled by 1e5, so a total of 1 becomes 0.00001 degrees.
            val p = GeoPoint(lat.toDouble() / 1e5, lng.toDouble() / 1e5)
            poly.add(p)
        }
        return poly
    }

    /**
     * Registers for both broadcast actions and reloads orders each time the fragment becomes
     * visible, which covers broadcasts sent while it was stopped.
     */
    override fun onStart() {
        super.onStart()

        val filter = IntentFilter()
        filter.addAction("com.example.courierapp.NEW_ORDER")
        filter.addAction("com.example.courierapp.REFRESH_WALLET")

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(orderReceiver, filter)

        if (courierId != 0) {
            loadRecentOrders(courierId)
        }
    }

    override fun onResume() {
        super.onResume()
        // osmdroid's MapView must be told to resume and pause alongside the fragment; location
        // updates follow the same pairing.
        map.onResume()
        locationOverlay?.enableMyLocation()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
        locationOverlay?.disableMyLocation()
    }

    /**
     * The overlay belongs to the map of this view, so updates and following are switched off once
     * the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        locationOverlay?.disableMyLocation()
        locationOverlay?.disableFollowLocation()
    }

    override fun onStop() {
        // Unregisters before super.onStop(), pairing with the registration in onStart.
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(orderReceiver)

        super.onStop()
    }
}
