/*
 * Opens CameraCaptureActivity with a type extra through AppTest.open, then checks which guide and
 * prompt text are shown and what a capture returns. The capture test asserts right after
 * performClick, so it needs the picture callback to have run by then. The file is checked through
 * the string Uri that the activity returns.
 */
package com.example.courierapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CameraCaptureActivityTest : AppTest() {

    /**
     * open sets up the activity through resume and idles the main looper, so the surface callbacks
     * have already run.
     */
    private fun camera(type: String) = open(CameraCaptureActivity::class.java, Intent(app, CameraCaptureActivity::class.java).putExtra("type", type))

    @Test
    fun captureWritesAJpegAndReturnsItsUri() {
        val activity = camera("foto_ktp")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivKtpGuide).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivFaceGuide).visibility)
        assertEquals("Posisikan KTP di dalam bingkai", activity.findViewById<TextView>(R.id.tvGuideText).text)

        activity.findViewById<View>(R.id.btnCapture).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // image_uri holds a file: Uri string, and its path names the written photo.
        val photo = File(Uri.parse(shadowOf(activity).resultIntent.getStringExtra("image_uri")).path!!)
        assertTrue(photo.exists() && photo.name.endsWith(".jpg"))
        // Canonical paths keep the comparison from failing on different spellings of the same
        // cache folder.
        assertEquals(app.cacheDir.canonicalPath, photo.parentFile!!.canonicalPath)
        // finish is called inside the picture callback, after the result is set.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun selfieShowsTheFaceGuide() {
        val activity = camera("foto_selfie")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivFaceGuide).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivKtpGuide).visibility)
        assertEquals("Posisikan wajah Anda di dalam bingkai", activity.findViewById<TextView>(R.id.tvGuideText).text)
    }
}
