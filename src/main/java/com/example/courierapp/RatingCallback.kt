package com.example.courierapp

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatingCallback(private val activity: OrderDetailActivity) : Callback<BasicResponse> {
    /**
     * Retrofit calls this for any HTTP response, error statuses included, so the thanks shows only
     * when the server reports the rating saved.
     */
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        if (response.isSuccessful && response.body()?.success == true) Toast.makeText(activity, "Terima kasih atas rating Anda!", Toast.LENGTH_SHORT).show()
        else Toast.makeText(activity, response.body()?.message ?: "Gagal mengirim rating", Toast.LENGTH_SHORT).show()
        activity.finish()
    }
    /**
     * A network failure closes the screen without a message.
     */
    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        activity.finish()
    }
}
