/*
 * Shows the courier's profile screen. It fills label/value rows from session data, shows the state
 * of each permission, and lets the courier upload document photos, edit bank details, change the
 * password or log out. Data arrives by two paths. Coroutines collect session flows and write each
 * value into its view. refreshProfileData asks the server for the profile and passes the body to
 * refreshProfileDataOnResponse. An upload starts with a click that sets currentUploadType, goes
 * through the source dialog to the gallery or CameraCaptureActivity, then handleImageProcess
 * recompresses the image and uploadImage posts it. Successful bank edits and uploads fetch the
 * profile again.
 */
package com.example.courierapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The lateinit views are bound only in initViews, so any code that touches them before onCreate
 * has run it throws UninitializedPropertyAccessException.
 */
class ProfileActivity : AppCompatActivity() {

    lateinit var sessionManager: SessionManager
    /**
     * Stays 0 until the first coroutine in setupData reads the session, and stays 0 if the session
     * returns null; updateBankInfo treats 0 as not ready, while uploadImage sends it as text
     * whatever its value.
     */
    private var courierId: Int = 0
    /**
     * This holds the document type for the next upload. Each upload click sets it before the
     * source dialog opens, and uploadImage reads it only at send time. It stays empty until the
     * first click, and is kept in saved state.
     */
    private var currentUploadType: String = ""
    /**
     * Read once, when the activity object is built, from the JVM system property
     * courier.upload.url; the literal default is used when that property is unset.
     */
    val BASE_URL_UPLOAD = System.getProperty("courier.upload.url", "https://courier.example/upload/")

    // Views
    lateinit var ivProfileLarge: ImageView
    lateinit var tvProfileName: TextView
    lateinit var tvProfileStatus: TextView
    private lateinit var layoutPermissionLocation: LinearLayout
    private lateinit var layoutPermissionCamera: LinearLayout
    private lateinit var layoutPermissionOverlay: LinearLayout
    private lateinit var tvStatusPermissionLocation: TextView
    private lateinit var tvStatusPermissionCamera: TextView
    private lateinit var tvStatusPermissionOverlay: TextView
    private lateinit var layoutUploadKtp: LinearLayout
    private lateinit var layoutUploadSelfie: LinearLayout
    private lateinit var layoutUploadSim: LinearLayout
    private lateinit var layoutUploadStnk: LinearLayout
    private lateinit var tvStatusKtp: TextView
    private lateinit var tvStatusSelfie: TextView
    private lateinit var tvStatusSim: TextView
    private lateinit var tvStatusStnk: TextView

    // Informasi Bank
    lateinit var infoBankName: View
    /**
     * Each info* field is a row container, not a TextView; setInfoLabel and setInfoValue look up
     * its tvInfoLabel and tvInfoValue children, so every row layout must contain both ids.
     */
    lateinit var infoBankNumber: View
    lateinit var infoBankOwner: View
    private lateinit var btnEditBank: TextView

    // Informasi Pribadi & Kendaraan
    lateinit var infoNik: View
    lateinit var infoPhone: View
    lateinit var infoEmail: View
    lateinit var infoGender: View
    lateinit var infoBirthDate: View
    lateinit var infoAlamat: View
    lateinit var infoKendaraan: View
    lateinit var infoPlat: View
    lateinit var infoSim: View
    lateinit var infoSimExpired: View

    private lateinit var btnChangePassword: MaterialButton
    private lateinit var btnLogout: MaterialButton

    /**
     * Registered as a property initializer so registration happens before the activity starts,
     * which the Activity Result API requires; a null uri, as when the picker is closed, does
     * nothing.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { handleImageProcess(it) }
    }

    /**
     * Expects CameraCaptureActivity to return the captured image's URI as the string extra
     * "image_uri"; a cancelled result or a missing extra does nothing. The upload type is not read
     * back from the result, so currentUploadType at upload time decides it.
     */
    private val customCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val uriString = result.data?.getStringExtra("image_uri")
            uriString?.let {
                val uri = Uri.parse(it)
                handleImageProcess(uri)
            }
        }
    }

    /**
     * The location, camera and camera-before-capture requests all share this callback. It
     * refreshes the status labels first, then shows the toast only if every requested permission
     * came back true; an empty result map also counts as granted, because all() on an empty map is
     * true. Granting here does not open the camera, so the source dialog must be used again.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        updatePermissionStatus()
        val allGranted = permissions.all { it.value }
        if (allGranted) Toast.makeText(this, "Izin diberikan", Toast.LENGTH_SHORT).show()
        else showPermissionDeniedDialog()
    }

    /**
     * Order matters: setContentView must come before any findViewById, and sessionManager and
     * currentUploadType must be set before initViews attaches listeners and setupData starts
     * collecting from the session.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        toolbar.setNavigationOnClickListener { finish() }

        sessionManager = SessionManager(this)
        // Restored when the screen was recreated while the camera or gallery was open.
        currentUploadType = savedInstanceState?.getString("upload_type") ?: ""
        initViews()
        setupData()
    }

    /**
     * The key "upload_type" must match the one onCreate reads, or a recreated activity would
     * upload under an empty type.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("upload_type", currentUploadType)
    }

    /**
     * Refreshing here catches changes made outside the permission launcher, such as the overlay
     * setting, which returns from system settings with no result callback.
     */
    override fun onResume() {
        super.onResume()
        updatePermissionStatus()
    }

    /**
     * Lookups come first, because the label calls and listeners below use the fields they assign.
     */
    private fun initViews() {
        ivProfileLarge = findViewById(R.id.ivProfileLarge)
        tvProfileName = findViewById(R.id.tvProfileName)
        tvProfileStatus = findViewById(R.id.tvProfileStatus)
        layoutPermissionLocation = findViewById(R.id.layoutPermissionLocation)
        layoutPermissionCamera = findViewById(R.id.layoutPermissionCamera)
        layoutPermissionOverlay = findViewById(R.id.layoutPermissionOverlay)
        tvStatusPermissionLocation = findViewById(R.id.tvStatusPermissionLocation)
        tvStatusPermissionCamera = findViewById(R.id.tvStatusPermissionCamera)
        tvStatusPermissionOverlay = findViewById(R.id.tvStatusPermissionOverlay)
        layoutUploadKtp = findViewById(R.id.layoutUploadKtp)
        layoutUploadSelfie = findViewById(R.id.layoutUploadSelfie)
        layoutUploadSim = findViewById(R.id.layoutUploadSim)
        layoutUploadStnk = findViewById(R.id.layoutUploadStnk)
        tvStatusKtp = findViewById(R.id.tvStatusKtp)
        tvStatusSelfie = findViewById(R.id.tvStatusSelfie)
        tvStatusSim = findViewById(R.id.tvStatusSim)
        tvStatusStnk = findViewById(R.id.tvStatusStnk)

        // Bank Info
        infoBankName = findViewById(R.id.infoBankName)
        infoBankNumber = findViewById(R.id.infoBankNumber)
        infoBankOwner = findViewById(R.id.infoBankOwner)
        btnEditBank = findViewById(R.id.btnEditBank)

        // Profil Pribadi & Kendaraan
        infoNik = findViewById(R.id.infoNik)
        infoPhone = findViewById(R.id.infoPhone)
        infoEmail = findViewById(R.id.infoEmail)
        infoGender = findViewById(R.id.infoGender)
        infoBirthDate = findViewById(R.id.infoBirthDate)
        infoAlamat = findViewById(R.id.infoAlamat)
        infoKendaraan = findViewById(R.id.infoKendaraan)
        infoPlat = findViewById(R.id.infoPlat)
        infoSim = findViewById(R.id.infoSim)
        infoSimExpired = findViewById(R.id.infoSimExpired)

        btnChangePassword = findViewById(R.id.btnChangePassword)
        btnLogout = findViewById(R.id.btnLogout)

        // Set Label
        setInfoLabel(infoBankName, "Bank")
        setInfoLabel(infoBankNumber, "No. Rekening")
        setInfoLabel(infoBankOwner, "Nama Pemilik")
        setInfoLabel(infoNik, "NIK")
        setInfoLabel(infoPhone, "WhatsApp")
        setInfoLabel(infoEmail, "Email")
        setInfoLabel(infoGender, "Jenis Kelamin")
        setInfoLabel(infoBirthDate, "Tanggal Lahir")
        setInfoLabel(infoAlamat, "Alamat KTP")
        setInfoLabel(infoKendaraan, "Kendaraan")
        setInfoLabel(infoPlat, "Plat Nomor")
        setInfoLabel(infoSim, "No. SIM")
        setInfoLabel(infoSimExpired, "Berakhir SIM")

        // Listeners
        findViewById<View>(R.id.fabEditProfilePhoto).setOnClickListener { currentUploadType = "foto_profil"; showImageSourceDialog() }
        layoutUploadKtp.setOnClickListener { currentUploadType = "foto_ktp"; showImageSourceDialog() }
        layoutUploadSelfie.setOnClickListener { currentUploadType = "foto_selfie"; showImageSourceDialog() }
        layoutUploadSim.setOnClickListener { currentUploadType = "foto_sim"; showImageSourceDialog() }
        layoutUploadStnk.setOnClickListener { currentUploadType = "foto_stnk"; showImageSourceDialog() }

        layoutPermissionLocation.setOnClickListener { requestLocationPermission() }
        layoutPermissionCamera.setOnClickListener { requestCameraPermission() }
        layoutPermissionOverlay.setOnClickListener { requestOverlayPermission() }

        btnEditBank.setOnClickListener { showEditBankDialog() }
        btnChangePassword.setOnClickListener { showChangePasswordDialog() }
        btnLogout.setOnClickListener { logout() }
    }

    /**
     * Writes into the row's tvInfoLabel child; the labels are fixed, so they are set once here and
     * not in the collectors.
     */
    private fun setInfoLabel(view: View, label: String) {
        view.findViewById<TextView>(R.id.tvInfoLabel).text = label
    }

    /**
     * A null value shows "-", but an empty string is shown as it is, empty, because only null
     * triggers the fallback.
     */
    internal fun setInfoValue(view: View, value: String?) {
        view.findViewById<TextView>(R.id.tvInfoValue).text = value ?: "-"
    }

    /**
     * Each flow gets its own lifecycleScope coroutine, so one collector never blocks another, and
     * all of them are cancelled when the activity is destroyed. collectLatest drops an unfinished
     * update when a newer value arrives.
     */
    private fun setupData() {
        // 1. Ambil ID Kurir dari Session
        lifecycleScope.launch {
            // The id is assigned before refreshProfileData runs in the same coroutine, so the
            // request uses the session's id, or 0 when it returns null.
            courierId = sessionManager.getCourierId() ?: 0
            refreshProfileData()
        }

        // 2. Real-time Listeners dari Session
        lifecycleScope.launch { sessionManager.courierName.collectLatest { tvProfileName.text = it ?: "-" } }
        // For example, "active" gives "Status: active" in green; null gives "Status: Pending" in
        // red, because null is not equal to "active"; any other value shows as-is in red.
        lifecycleScope.launch { sessionManager.courierStatus.collectLatest { 
            tvProfileStatus.text = "Status: " + (it ?: "Pending")
            tvProfileStatus.setTextColor(if (it == "active") Color.GREEN else Color.RED)
        }}

        // One ProfileImageLoader is created when this coroutine starts, and its emit receives
        // every photo value the flow sends.
        lifecycleScope.launch { sessionManager.courierFoto.collectLatest(ProfileImageLoader(this@ProfileActivity)::emit) }

        // Mapping Bank
        lifecycleScope.launch { sessionManager.courierBankName.collectLatest { setInfoValue(infoBankName, it) } }
        lifecycleScope.launch { sessionManager.courierAccNumber.collectLatest { setInfoValue(infoBankNumber, it) } }
        lifecycleScope.launch { sessionManager.courierAccName.collectLatest { setInfoValue(infoBankOwner, it) } }

        // Session Binding (Mendapatkan data langsung dari sessionManager di onCreate)
        lifecycleScope.launch {
            sessionManager.courierNik.collectLatest { setInfoValue(infoNik, it) }
        }
        lifecycleScope.launch {
            sessionManager.courierPhone.collectLatest { setInfoValue(infoPhone, it) }
        }
        lifecycleScope.launch {
            sessionManager.courierEmail.collectLatest { setInfoValue(infoEmail, it) }
        }
        lifecycleScope.launch {
            sessionManager.courierGender.collectLatest { setInfoValue(infoGender, it) }
        }
        lifecycleScope.launch {
            sessionManager.courierBirthDate.collectLatest { setInfoValue(infoBirthDate, it) }
        }
        lifecycleScope.launch { 
            sessionManager.courierAlamat.collectLatest { setInfoValue(infoAlamat, it) } 
        }
        lifecycleScope.launch {
            sessionManager.courierPlat.collectLatest { setInfoValue(infoPlat, it) }
        }
        lifecycleScope.launch {
            sessionManager.courierSim.collectLatest { setInfoValue(infoSim, it) }
        }
        lifecycleScope.launch {
            sessionManager.courierSimExpired.collectLatest { setInfoValue(infoSimExpired, it) }
        }
        // combine emits only after each of the three flows has emitted at least once, and again on
        // any later change. A non-empty kendaraan wins. Otherwise merek and tipe are joined with a
        // space and trimmed: merek "X" with tipe null gives "X". When all three are null or empty
        // the result is "-".
        lifecycleScope.launch {
            combine(sessionManager.courierKendaraan, sessionManager.courierMerek, sessionManager.courierTipe) { k, m, t ->
                Triple(k, m, t)
            }.collectLatest { (kendaraan, merek, tipe) ->
                val value = when {
                    !kendaraan.isNullOrEmpty() -> kendaraan
                    !merek.isNullOrEmpty() || !tipe.isNullOrEmpty() -> "${merek ?: ""} ${tipe ?: ""}".trim()
                    else -> "-"
                }
                setInfoValue(infoKendaraan, value)
            }
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked, so a device that grants only coarse location still
     * shows "Atur" for location.
     */
    private fun updatePermissionStatus() {
        val locGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val camGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val overlayGranted = Settings.canDrawOverlays(this)
        tvStatusPermissionLocation.text = if (locGranted) "Aktif" else "Atur"
        tvStatusPermissionLocation.setTextColor(if (locGranted) Color.parseColor("#4CAF50") else Color.parseColor("#2196F3"))
        tvStatusPermissionCamera.text = if (camGranted) "Aktif" else "Atur"
        tvStatusPermissionCamera.setTextColor(if (camGranted) Color.parseColor("#4CAF50") else Color.parseColor("#2196F3"))
        tvStatusPermissionOverlay.text = if (overlayGranted) "Aktif" else "Atur"
        tvStatusPermissionOverlay.setTextColor(if (overlayGranted) Color.parseColor("#4CAF50") else Color.parseColor("#2196F3"))
    }

    private fun showImageSourceDialog() {
        val options = arrayOf("Ambil Foto (Kamera)", "Pilih dari Galeri")
        AlertDialog.Builder(this).setTitle("Pilih Sumber Gambar").setItems(options) { _, which ->
            when (which) { 0 -> checkCameraPermissionAndOpen(); 1 -> pickImageLauncher.launch("image/*") }
        }.show()
    }

    /**
     * When the camera permission is missing this only requests it and returns; the shared
     * permission callback handles the answer.
     */
    private fun checkCameraPermissionAndOpen() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCustomCamera()
        else requestPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
    }

    /**
     * Sends currentUploadType as the "type" extra, and the result comes back through
     * customCameraLauncher.
     */
    private fun openCustomCamera() {
        val intent = Intent(this, CameraCaptureActivity::class.java)
        intent.putExtra("type", currentUploadType)
        customCameraLauncher.launch(intent)
    }

    /**
     * Runs on the main-thread lifecycleScope. compressImage moves to IO and returns, so
     * uploadImage and the toast run back on the main thread.
     */
    private fun handleImageProcess(uri: Uri) {
        lifecycleScope.launch {
            val compressedFile = compressImage(uri)
            if (compressedFile != null) uploadImage(compressedFile)
            else Toast.makeText(this@ProfileActivity, "Gagal memproses gambar", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Decodes the whole image into a Bitmap, then writes it as a JPEG at quality 80 to a new cache
     * file named after the current millisecond time. A decode that yields null, or any exception
     * while opening, decoding or writing, returns null, which handleImageProcess turns into the
     * failure toast.
     */
    private suspend fun compressImage(uri: Uri): File? = withContext(Dispatchers.IO) {
        try {
            val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) return@withContext null
            val file = File(cacheDir, "compressed_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            file
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /**
     * Asks for fine and coarse location together, but both the check here and the status label use
     * only the fine permission.
     */
    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        else Toast.makeText(this, "Izin lokasi sudah aktif", Toast.LENGTH_SHORT).show()
    }

    private fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
        else Toast.makeText(this, "Izin kamera sudah aktif", Toast.LENGTH_SHORT).show()
    }

    /**
     * Overlay access cannot be granted through a runtime dialog, so this opens the system settings
     * page for this package; onResume picks up the change.
     */
    private fun requestOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")); startActivity(intent)
        } else Toast.makeText(this, "Izin 'Tampil di atas aplikasi lain' sudah aktif", Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens this app's details page in system settings, where a permission can be turned on
     * manually after being denied.
     */
    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this).setTitle("Izin Ditolak").setMessage("Anda telah menolak izin penting. Silakan aktifkan izin secara manual di pengaturan aplikasi agar fitur ini dapat digunakan.")
            .setPositiveButton("Buka Pengaturan") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS); val uri = Uri.fromParts("package", packageName, null); intent.data = uri; startActivity(intent)
            }.setNegativeButton("Batal", null).show()
    }

    /**
     * enqueue runs asynchronously and delivers the callbacks on the main thread. It reads
     * courierId when called, so it must run after setupData has loaded the id. A response with no
     * body is ignored.
     */
    private fun refreshProfileData() {
        ApiClient.getInstance(this).getCourierProfile(courierId).enqueue(object : retrofit2.Callback<LoginResponse> {
            override fun onResponse(call: retrofit2.Call<LoginResponse>, response: retrofit2.Response<LoginResponse>) {
                response.body()?.let { body ->
                    lifecycleScope.launch { refreshProfileDataOnResponse(body) }
                }
            }
            override fun onFailure(call: retrofit2.Call<LoginResponse>, t: Throwable) {}
        })
    }

    /**
     * Each of the four documents is checked the same way: a null or empty field shows "Belum
     * Upload" and anything else shows "Sudah Upload", each with its own color.
     */
    internal fun updateStatusTexts(data: DriverDataLogin) {
        tvStatusKtp.text = if (data.foto_ktp.isNullOrEmpty()) "Belum Upload" else "Sudah Upload"
        tvStatusKtp.setTextColor(if (data.foto_ktp.isNullOrEmpty()) Color.parseColor("#757575") else Color.parseColor("#4CAF50"))
        tvStatusSelfie.text = if (data.foto_selfie.isNullOrEmpty()) "Belum Upload" else "Sudah Upload"
        tvStatusSelfie.setTextColor(if (data.foto_selfie.isNullOrEmpty()) Color.parseColor("#757575") else Color.parseColor("#4CAF50"))
        tvStatusSim.text = if (data.foto_sim.isNullOrEmpty()) "Belum Upload" else "Sudah Upload"
        tvStatusSim.setTextColor(if (data.foto_sim.isNullOrEmpty()) Color.parseColor("#757575") else Color.parseColor("#4CAF50"))
        tvStatusStnk.text = if (data.foto_stnk.isNullOrEmpty()) "Belum Upload" else "Sudah Upload"
        tvStatusStnk.setTextColor(if (data.foto_stnk.isNullOrEmpty()) Color.parseColor("#757575") else Color.parseColor("#4CAF50"))
    }

    /**
     * The dialog appears at once, while the prefill coroutine waits for each flow's first value,
     * so the fields may fill a moment later. The standard positive button closes the dialog even
     * when validation fails and the toast is shown.
     */
    private fun showEditBankDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_bank, null)
        val edtBank = dialogView.findViewById<TextInputEditText>(R.id.edtBankName)
        val edtNumber = dialogView.findViewById<TextInputEditText>(R.id.edtAccountNumber)
        val edtOwner = dialogView.findViewById<TextInputEditText>(R.id.edtAccountName)

        // Gunakan lifecycleScope untuk ambil data awal dari session
        lifecycleScope.launch {
            edtBank.setText(sessionManager.courierBankName.first())
            edtNumber.setText(sessionManager.courierAccNumber.first())
            edtOwner.setText(sessionManager.courierAccName.first())
        }

        AlertDialog.Builder(this).setView(dialogView).setPositiveButton("Simpan") { _, _ ->
            val bank = edtBank.text.toString().trim()
            val number = edtNumber.text.toString().trim()
            val owner = edtOwner.text.toString().trim()
            if (bank.isNotEmpty() && number.isNotEmpty() && owner.isNotEmpty()) updateBankInfo(bank, number, owner)
            else Toast.makeText(this, "Semua kolom wajib diisi", Toast.LENGTH_SHORT).show()
        }.setNegativeButton("Batal", null).show()
    }

    /**
     * With courierId still 0 the edit is dropped silently. On a response with no body the generic
     * error toast shows; otherwise the server's message is shown, and on success the profile is
     * fetched again.
     */
    private fun updateBankInfo(bank: String, number: String, owner: String) {
        if (courierId == 0) return
        ApiClient.getInstance(this).updateBankInfo(courierId, bank, number, owner).enqueue(object : retrofit2.Callback<BasicResponse> {
                override fun onResponse(call: retrofit2.Call<BasicResponse>, response: retrofit2.Response<BasicResponse>) {
                    response.body()?.let { res ->
                        Toast.makeText(this@ProfileActivity, res.message, Toast.LENGTH_SHORT).show()
                        if (res.success) refreshProfileData()
                    } ?: Toast.makeText(this@ProfileActivity, "Server error atau data tidak berubah", Toast.LENGTH_SHORT).show()
                }
                override fun onFailure(call: retrofit2.Call<BasicResponse>, t: Throwable) { Toast.makeText(this@ProfileActivity, "Kesalahan jaringan: ${t.localizedMessage}", Toast.LENGTH_SHORT).show() }
            })
    }

    /**
     * Multipart fields are "image" for the file, plus the courier id and the upload type as
     * text/plain parts. A successful response and a network failure give feedback; success=false
     * stays silent.
     */
    private fun uploadImage(file: File) {
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("image", file.name, requestFile)
        val courierIdBody = courierId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val typeBody = currentUploadType.toRequestBody("text/plain".toMediaTypeOrNull())
        ApiClient.getInstance(this).updateCourierDocs(courierIdBody, typeBody, body).enqueue(object : retrofit2.Callback<BasicResponse> {
                override fun onResponse(call: retrofit2.Call<BasicResponse>, response: retrofit2.Response<BasicResponse>) {
                    response.body()?.let { if (it.success) { Toast.makeText(this@ProfileActivity, "Berhasil diunggah!", Toast.LENGTH_SHORT).show(); refreshProfileData() } }
                }
                override fun onFailure(call: retrofit2.Call<BasicResponse>, t: Throwable) { Toast.makeText(this@ProfileActivity, "Kesalahan jaringan: ${t.localizedMessage}", Toast.LENGTH_SHORT).show() }
            })
    }

    /**
     * clearSession is awaited before navigation. NEW_TASK together with CLEAR_TASK empties the
     * back stack, so Back cannot return to this screen after logout.
     */
    private fun logout() {
        lifecycleScope.launch {
            sessionManager.clearSession()
            val intent = Intent(this@ProfileActivity, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent); finish()
        }
    }

    /**
     * The positive listener is set to null and then replaced after show(), because getButton
     * returns the button only once the dialog is shown; the custom listener keeps the dialog open
     * when validation fails.
     */
    private fun showChangePasswordDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_password, null)
        val edtOld = dialogView.findViewById<TextInputEditText>(R.id.edtOldPassword)
        val edtNew = dialogView.findViewById<TextInputEditText>(R.id.edtNewPassword)
        val edtConfirm = dialogView.findViewById<TextInputEditText>(R.id.edtConfirmPassword)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton("Simpan", null)
            .setNegativeButton("Batal", null)
            .create()

        dialog.show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val old = edtOld.text.toString().trim()
            val newPass = edtNew.text.toString().trim()
            val confirm = edtConfirm.text.toString().trim()

            // Checks run in order: any empty field first, then length, then the match. For
            // example, "abc12" fails at the length check with 5 characters. Values are trimmed
            // first, so outer spaces do not count.
            if (old.isEmpty() || newPass.isEmpty() || confirm.isEmpty()) {
                Toast.makeText(this, "Semua kolom wajib diisi", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPass.length < 6) {
                Toast.makeText(this, "Kata sandi baru minimal 6 karakter", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (newPass != confirm) {
                Toast.makeText(this, "Konfirmasi kata sandi tidak cocok", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Passes the trimmed old and new passwords, together with the dialog, to
            // PasswordChangeCoroutine.execute inside lifecycleScope.
            lifecycleScope.launch { PasswordChangeCoroutine(this@ProfileActivity, old, newPass, dialog).execute() }
        }
    }
}
