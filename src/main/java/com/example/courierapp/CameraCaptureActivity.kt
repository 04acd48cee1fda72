/*
 * The camera is held only between onResume and onPause, and surfaceReady records whether the
 * viewfinder surface exists. Whichever of onResume and surfaceCreated comes second starts the
 * preview, because the preview needs both the camera and the surface. A tap on the capture button
 * takes a picture and writes its JPEG bytes to a file named from type and the current time, then
 * ends the activity with the result. type is read once in onCreate and picks the guide, the prompt
 * text and which camera is opened.
 */
package com.example.courierapp

import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File

/**
 * Takes a document or face photo with a guide over the viewfinder for the "type" extra, writes
 * the JPEG to cacheDir and returns RESULT_OK with its file Uri as the "image_uri" string extra.
 */
@Suppress("DEPRECATION")
class CameraCaptureActivity : AppCompatActivity(), SurfaceHolder.Callback {

    /**
     * Null while paused or when opening failed; capture checks for null before taking a picture.
     */
    private var camera: Camera? = null
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed, so onResume starts the preview only
     * when the surface already exists.
     */
    private var surfaceReady = false
    /**
     * Empty when the extra is missing: that gives the card frame, the back camera, the generic
     * prompt and a file name starting with "_".
     */
    private var type: String = ""
    private lateinit var viewFinder: SurfaceView

    // Faces (selfie, profile photo) get the oval guide and the front camera; documents the card frame.
    private val face get() = type == "foto_selfie" || type == "foto_profil"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_capture)
        type = intent.getStringExtra("type") ?: ""

        // Exactly one of the two guides is visible for any type.
        findViewById<ImageView>(R.id.ivFaceGuide).visibility = if (face) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.ivKtpGuide).visibility = if (face) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tvGuideText).text = when (type) {
            "foto_selfie", "foto_profil" -> "Posisikan wajah Anda di dalam bingkai"
            "foto_ktp" -> "Posisikan KTP di dalam bingkai"
            "foto_sim" -> "Posisikan SIM di dalam bingkai"
            "foto_stnk" -> "Posisikan STNK di dalam bingkai"
            else -> "Posisikan dokumen di dalam bingkai"
        }

        viewFinder = findViewById(R.id.viewFinder)
        // Without this callback, surfaceCreated and surfaceDestroyed never reach the activity and
        // the preview never starts.
        viewFinder.holder.addCallback(this)
        findViewById<View>(R.id.btnCapture).setOnClickListener { capture() }
    }

    override fun onResume() {
        super.onResume()
        // Camera.open throws a RuntimeException when the camera is busy or cannot be opened; null
        // then leads capture to show its toast instead of failing.
        camera = try { Camera.open(cameraId()) } catch (e: RuntimeException) { null }
        if (surfaceReady) startPreview()
    }

    override fun onPause() {
        super.onPause()
        // Releasing here lets other apps use the camera; the null makes a later capture report
        // that no camera is available.
        camera?.release()
        camera = null
    }

    /**
     * The front camera for faces when the device has one, else the first camera.
     */
    private fun cameraId(): Int {
        val wanted = if (face) Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        val info = Camera.CameraInfo()
        // Returns the first id whose facing matches, e.g. with id 0 on the back and id 1 on the
        // front, a selfie gets 1 and a KTP gets 0.
        for (id in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(id, info)
            if (info.facing == wanted) return id
        }
        return 0
    }

    private fun startPreview() {
        try {
            // setPreviewDisplay can throw an IOException, which the Exception catch turns into a
            // toast.
            camera?.setPreviewDisplay(viewFinder.holder)
            camera?.startPreview()
        } catch (e: Exception) {
            Toast.makeText(this, "Kamera tidak dapat dibuka", Toast.LENGTH_SHORT).show()
        }
    }

    private fun capture() {
        // camera is a var, so the null check and the call work on this local copy.
        val current = camera
        if (current == null) {
            Toast.makeText(this, "Kamera tidak tersedia", Toast.LENGTH_SHORT).show()
            return
        }
        // The third argument of takePicture is the JPEG callback; no shutter or raw callbacks are
        // passed, and the result is set only once the JPEG arrives.
        current.takePicture(null, null) { data, _ ->
            val file = File(cacheDir, "${type}_${System.currentTimeMillis()}.jpg")
            file.writeBytes(data)
            // Uri.fromFile gives a file: Uri for the file in cacheDir, sent back as a string.
            setResult(RESULT_OK, Intent().putExtra("image_uri", Uri.fromFile(file).toString()))
            finish()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    /**
     * A size change does not restart the preview.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // The preview stops with the surface, but the camera stays open until onPause.
        camera?.stopPreview()
    }
}
