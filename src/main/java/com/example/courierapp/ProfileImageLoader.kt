/*
 * Loads the courier's profile photo into the large profile image, skipping every cache so a
 * replaced file shows on the next emit.
 */
package com.example.courierapp

import com.bumptech.glide.Glide

class ProfileImageLoader(private val activity: ProfileActivity) {
    suspend fun emit(fileName: String?) {
        // Null or empty names load nothing, and the current image stays.
        if (!fileName.isNullOrEmpty()) {
            // For example, "a.jpg" becomes BASE_URL_UPLOAD followed by "foto_profil_kurir/a.jpg".
            val fullUrl = "${activity.BASE_URL_UPLOAD}foto_profil_kurir/$fileName"

            Glide.with(activity)
                .load(fullUrl)
                // 1. Key berupa timestamp agar gambar selalu di-refresh
                .signature(com.bumptech.glide.signature.ObjectKey(System.currentTimeMillis().toString()))
                // 2. Disable disk cache
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                // 3. Agar tidak nyangkut di RAM cache
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_profile_placeholder)
                .into(activity.ivProfileLarge)
        }
    }
}
