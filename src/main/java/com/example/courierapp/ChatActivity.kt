/*
 * Runs a courier's chat screen with one other user. It finds the chat id, polls the server for
 * messages every five seconds while the screen is visible, and sends typed text, preset quick
 * replies or a compressed photo as multipart requests. Startup reads the other user and an
 * optional chat id from the intent. A coroutine then reads the courier id from SessionManager, and
 * only after that does it build the adapter and start any network call. chatId and courierId are
 * shared by the poller, loadMessages, fetchChatId and sendMessage: null or -1 means unknown, and
 * each of these returns early or skips on it.
 */
package com.example.courierapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatActivity : AppCompatActivity() {

    private lateinit var rvMessages: RecyclerView
    private lateinit var edtMessage: EditText
    private lateinit var btnSend: MaterialButton
    private lateinit var btnAttach: MaterialButton
    private lateinit var layoutQuickMessages: LinearLayout
    private lateinit var chatAdapter: ChatAdapter
    private lateinit var sessionManager: SessionManager
    
    /**
     * Target file handed to the camera app through EXTRA_OUTPUT. The camera result carries no
     * image, so the callback reads the photo from this path, and onSaveInstanceState keeps the
     * path across recreation.
     */
    private var photoFile: File? = null

    /**
     * Null while unknown: onCreate maps the intent's -1 to null, and fetchChatId fills it in from
     * the server.
     */
    private var chatId: Int? = null
    /**
     * Stays -1 until the session coroutine in onCreate reads it; every network method returns
     * early while it is -1.
     */
    private var courierId: Int = -1
    /**
     * When this is -1 no chat id lookup is started.
     */
    private var otherUserId: Int = -1
    private var otherUserName: String = "Chat"

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling poll: onResume posts it and onPause removes it, so polling runs only in
     * the foreground. While the ids are unknown it skips the load but still reposts itself.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (chatId != null && courierId != -1) {
                loadMessages()
            }
            handler.postDelayed(this, 5000)
        }
    }

    /**
     * A cancelled pick gives a null uri and sends nothing.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { 
            processAndSendImage(it)
        }
    }

    /**
     * Only RESULT_OK together with a non-null photoFile leads to a send.
     */
    private val standardCameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            photoFile?.let { 
                // A file uri works here because compressImage opens it through contentResolver,
                // and the file sits in the app's own cache directory.
                val uri = Uri.fromFile(it)
                processAndSendImage(uri)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        sessionManager = SessionManager(this)
        // Restored when the screen was recreated while the camera app was open.
        photoFile = savedInstanceState?.getString("photo_file")?.let { File(it) }
        otherUserId = intent.getIntExtra("other_user_id", -1)
        otherUserName = intent.getStringExtra("other_user_name") ?: "Chat"
        val intentChatId = intent.getIntExtra("chat_id", -1)
        // Example: an intent without chat_id yields -1, so chatId becomes null and the chat is
        // later looked up by the pair of user ids.
        chatId = if (intentChatId != -1) intentChatId else null

        val toolbar = findViewById<Toolbar>(R.id.toolbarChat)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = otherUserName

        toolbar.setNavigationOnClickListener { finish() }

        rvMessages = findViewById(R.id.rvMessages)
        edtMessage = findViewById(R.id.edtMessage)
        btnSend = findViewById(R.id.btnSend)
        btnAttach = findViewById(R.id.btnAttach)
        layoutQuickMessages = findViewById(R.id.layoutQuickMessages)

        val layoutManager = LinearLayoutManager(this)
        // Anchors the list to the bottom, so the newest messages show when the list is shorter
        // than the screen.
        layoutManager.stackFromEnd = true
        rvMessages.layoutManager = layoutManager

        btnSend.setOnClickListener {
            val message = edtMessage.text.toString().trim()
            // Blank or whitespace-only input is ignored. The field is cleared only after the
            // server accepts the message.
            if (message.isNotEmpty()) {
                sendMessage(message)
            }
        }

        btnAttach.setOnClickListener {
            showImageSourceDialog()
        }

        setupQuickMessages()

        // ChatAdapter takes the courier id, so it is created only after the session read finishes.
        lifecycleScope.launch {
            courierId = sessionManager.getCourierId() ?: -1
            chatAdapter = ChatAdapter(ArrayList(), courierId)
            rvMessages.adapter = chatAdapter

            if (courierId != -1) {
                // With a partner but no chat id, the id is looked up first and messages load after
                // it. With neither, the list stays empty until a successful send triggers the
                // lookup.
                if (chatId == null && otherUserId != -1) {
                    fetchChatId()
                } else if (chatId != null) {
                    loadMessages()
                }
            } else {
                Toast.makeText(this@ChatActivity, "Sesi berakhir, silakan login kembali", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun setupQuickMessages() {
        val quickMsgs = listOf(
            "Saya sudah sampai di lokasi jemput yah.",
            "Sesuai titik yah kak.",
            "Mohon ditunggu, sedang dalam perjalanan.",
            "Pesanan sudah sesuai aplikasi yah kak?",
            "Saya sudah sampai di lokasi tujuan.",
            "Terima kasih sudah menggunakan layanan kami."
        )
        
        val inflater = LayoutInflater.from(this)
        for (msg in quickMsgs) {
            // attachToRoot is false, so inflate returns the chip itself, which is then added
            // explicitly. The cast requires the layout root to be a TextView.
            val chip = inflater.inflate(R.layout.item_quick_message, layoutQuickMessages, false) as TextView
            chip.text = msg
            // Quick messages skip the text field and are sent exactly as written.
            chip.setOnClickListener { sendMessage(msg) }
            layoutQuickMessages.addView(chip)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the path is saved; onCreate rebuilds the File from it.
        photoFile?.let { outState.putString("photo_file", it.path) }
    }

    override fun onResume() {
        super.onResume()
        // The first poll comes 5000 ms after resuming; the initial load is started from onCreate.
        handler.postDelayed(refreshRunnable, 5000)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshRunnable)
    }

    private fun showImageSourceDialog() {
        val options = arrayOf("Ambil Foto (Kamera)", "Pilih dari Galeri")
        AlertDialog.Builder(this)
            .setTitle("Kirim Gambar")
            .setItems(options) { _, which ->
                when (which) {
                    // The indexes follow the order of the options array.
                    0 -> openStandardCamera()
                    1 -> pickImageLauncher.launch("image/*")
                }
            }
            .show()
    }

    private fun openStandardCamera() {
        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        // Set before launch so the result callback, or a recreated activity, can find the capture.
        photoFile = createTempImageFile()
        photoFile?.let {
            // getUriForFile succeeds only if a FileProvider with this authority is declared for
            // the app.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", it)
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
            standardCameraLauncher.launch(intent)
        }
    }

    private fun createTempImageFile(): File {
        // The timestamp keeps successive captures from reusing one name.
        val fileName = "chat_capture_${System.currentTimeMillis()}.jpg"
        return File(cacheDir, fileName)
    }

    private fun processAndSendImage(uri: Uri) {
        lifecycleScope.launch {
            val compressedFile = compressImage(uri)
            if (compressedFile != null) {
                sendMessage(imageFile = compressedFile)
            } else {
                Toast.makeText(this@ChatActivity, "Gagal memproses gambar", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private suspend fun compressImage(uri: Uri): File? = withContext(Dispatchers.IO) {
        try {
            // decodeStream returns null for data it cannot decode, and that case ends in a null
            // result.
            var bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) return@withContext null

            val maxDim = 1024
            if (bitmap.width > maxDim || bitmap.height > maxDim) {
                // Example: 4000x3000 gives a ratio of 1.333, so the size becomes 1024x768. A
                // 3000x4000 photo gives 0.75, so it becomes 768x1024. A square image takes the
                // else branch and becomes 1024x1024.
                val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()
                val width: Int
                val height: Int
                if (ratio > 1) {
                    width = maxDim
                    height = (maxDim / ratio).toInt()
                } else {
                    height = maxDim
                    width = (maxDim * ratio).toInt()
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            }

            val maxSizeBytes = 150 * 1024 // 150 KB
            var quality = 90
            var result: File

            // Encodes at quality 90, 80 and so on down to 20, stopping as soon as a file is at
            // most 150 KB; each pass writes a new cache file. If even quality 20 is too large, the
            // loop ends when quality reaches 10 and returns that last file anyway.
            do {
                result = File(cacheDir, "chat_img_${System.currentTimeMillis()}.jpg")
                
                FileOutputStream(result).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }

                if (result.length() <= maxSizeBytes) break
                quality -= 10
            } while (quality > 10)

            return@withContext result
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext null
        }
    }

    private fun fetchChatId() {
        if (courierId == -1) return
        // On a successful body with a non-null chat_id, stores the id and loads messages. Failures
        // are only logged, so the list stays empty.
        ApiClient.getInstance(this).getChatId(courierId, otherUserId).enqueue(object : Callback<ChatIdResponse> {
            override fun onResponse(call: Call<ChatIdResponse>, response: Response<ChatIdResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    chatId = response.body()?.chat_id
                    if (chatId != null) {
                        loadMessages()
                    }
                }
            }
            override fun onFailure(call: Call<ChatIdResponse>, t: Throwable) {
                Log.e("ChatActivity", "Failed to fetch Chat ID: ${t.message}")
            }
        })
    }

    private fun loadMessages() {
        // The local copy keeps the id fixed between the null check and the request.
        val idToLoad = chatId ?: return
        if (courierId == -1) return
        ApiClient.getInstance(this).getChatMessagesWithRole(idToLoad, courierId, "courier").enqueue(object : Callback<ChatMessagesResponse> {
            override fun onResponse(call: Call<ChatMessagesResponse>, response: Response<ChatMessagesResponse>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.data?.let {
                        // The size before the update lets the list scroll only when it grew, so a
                        // poll with nothing new leaves the scroll position alone. Example: 10
                        // shown and 12 returned scrolls to position 11.
                        val currentSize = chatAdapter.itemCount
                        chatAdapter.updateMessages(it)
                        if (it.size > currentSize) {
                            rvMessages.scrollToPosition(it.size - 1)
                        }
                    }
                }
            }
            // Errors are dropped; the next poll tries again.
            override fun onFailure(call: Call<ChatMessagesResponse>, t: Throwable) {}
        })
    }

    /**
     * Shared by text and image sends. The text defaults to empty, so an image-only send still
     * posts an empty message part, and the sender type is always courier.
     */
    private fun sendMessage(messageText: String = "", imageFile: File? = null) {
        if (courierId == -1) return

        val messageBody = messageText.toRequestBody("text/plain".toMediaTypeOrNull())
        val senderTypeBody = "courier".toRequestBody("text/plain".toMediaTypeOrNull())

        var imagePart: MultipartBody.Part? = null
        if (imageFile != null) {
            val requestFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            imagePart = MultipartBody.Part.createFormData("image", imageFile.name, requestFile)
        }

        // Blocks repeat taps on send; both callbacks enable the button again.
        btnSend.isEnabled = false

        ApiClient.getInstance(this).sendMessage(
            chatId,
            courierId,
            otherUserId,
            messageBody,
            senderTypeBody,
            imagePart
        ).enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                btnSend.isEnabled = true
                if (response.isSuccessful && response.body()?.success == true) {
                    // The field is cleared even after an image or quick-message send.
                    edtMessage.setText("")
                    // Refreshes at once instead of waiting for the poll. For a chat without an id,
                    // the id is fetched first, and fetchChatId then loads the messages.
                    if (chatId == null) fetchChatId() else loadMessages()
                } else {
                    Toast.makeText(this@ChatActivity, "Gagal mengirim", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                btnSend.isEnabled = true
                Toast.makeText(this@ChatActivity, "Kesalahan jaringan", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
