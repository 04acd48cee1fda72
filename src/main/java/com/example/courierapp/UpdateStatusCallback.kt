/*
 * Reacts to a successful status update according to the status string it was built with. For
 * "dibatalkan" it closes the activity. For "selesai" it sends the REFRESH_WALLET local broadcast
 * and shows the rating dialog. For any other status it reloads the order detail.
 */
package com.example.courierapp

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateStatusCallback(private val status: String, private val activity: OrderDetailActivity) : Callback<UpdateOrderResponse> {
    override fun onResponse(call: Call<UpdateOrderResponse>, response: Response<UpdateOrderResponse>) {
        // Non-2xx replies, missing bodies and failed requests leave the screen unchanged.
        if (response.isSuccessful && response.body()?.success == true) {
            if (status == "dibatalkan") {
                activity.finish()
            } else if (status == "selesai") {
                val intent = Intent("com.example.courierapp.REFRESH_WALLET")
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                activity.showRatingDialog()
            } else {
                activity.loadOrderDetail()
            }
        }
    }
    override fun onFailure(call: Call<UpdateOrderResponse>, t: Throwable) {}
}
