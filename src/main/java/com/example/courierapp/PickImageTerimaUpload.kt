/*
 * Compresses an already picked image Uri and uploads any non-null result with uploadTerimaBarang.
 */
package com.example.courierapp

import android.net.Uri
import java.io.File

class PickImageTerimaUpload(private val activity: OrderDetailActivity, private val uri: Uri) {
    suspend fun run() {
        activity.compressImage(uri, 100)?.let { activity.uploadTerimaBarang(it) }
    }
}
