package com.example.courierapp

import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatingCallback(private val activity: OrderDetailActivity) : Callback<BasicResponse> {
    /**
     * Retrofit calls this for any HTTP response, error statuses included, so the thanks always
     * shows here.
     */
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        Toast.makeText(activity, "Terima kasih atas rating Anda!", Toast.LENGTH_SHORT).show()
        activity.finish()
    }
    /**
     * A network failure closes the screen without a message.
     */
    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        activity.finish()
    }
}
