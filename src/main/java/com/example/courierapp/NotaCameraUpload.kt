/*
 * Compresses the photo file through the activity and uploads any non-null result with uploadNota.
 */
package com.example.courierapp

import android.net.Uri
import java.io.File

class NotaCameraUpload(private val activity: OrderDetailActivity, private val file: File) {
    suspend fun run() {
        val uri = Uri.fromFile(file)
        activity.compressImage(uri, 100)?.let { activity.uploadNota(it) }
    }
}
