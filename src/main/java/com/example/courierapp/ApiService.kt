/*
 * Declares the courier backend's endpoints as Retrofit methods, each returning an unexecuted Call
 * that the caller must execute or enqueue. Base URL, headers and converters come from ApiClient.
 * Three encodings are used: @Query parameters on GETs, @FormUrlEncoded bodies built from @Field
 * values, and @Multipart bodies built from @Part values. Retrofit drops a query or part whose
 * value is null, so nullable filters and attachments can simply be omitted.
 */
package com.example.courierapp

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {
    /**
     * Phone and password travel in the form body of the POST, not in the URL.
     */
    @FormUrlEncoded
    @POST("login_courier.php")
    fun loginDriver(
        @Field("phone") phone: String,
        @Field("password") password: String
    ): Call<LoginResponse>

    @GET("get_new_orders_courier.php")
    fun getNewOrders(@Query("courier_id") courierId: Int): Call<OrdersResponse>

    @GET("get_assigned_orders_courier.php")
    fun getAssignedOrders(@Query("courier_id") courierId: Int): Call<OrdersResponse>

    /**
     * With only courierId given, both date queries are null and are left out, so no date range is
     * sent.
     */
    @GET("get_orders_courier.php")
    fun getOrders(
        @Query("courier_id") courierId: Int,
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null
    ): Call<OrdersResponse>

    @FormUrlEncoded
    @POST("accept_order_courier.php")
    fun acceptOrder(@Field("order_id") orderId: Int, @Field("courier_id") courierId: Int): Call<BasicResponse>

    @FormUrlEncoded
    @POST("reject_order_courier.php")
    fun rejectOrder(@Field("order_id") orderId: Int, @Field("courier_id") courierId: Int): Call<BasicResponse>

    @Multipart
    @POST("upload_nota_shop.php")
    fun uploadNotaShop(@Part("order_id") orderId: Int, @Part foto_nota: MultipartBody.Part): Call<BasicResponse>

    @Multipart
    @POST("upload_terima_barang.php")
    fun uploadTerimaBarang(@Part("order_id") orderId: Int, @Part foto_terima_barang: MultipartBody.Part): Call<BasicResponse>

    /**
     * When foto_bukti is null, no file part is added, so the call updates the status alone.
     */
    @Multipart
    @POST("update_order_courier.php")
    fun updateOrderStatus(
        @Part("order_id") orderId: Int,
        @Part("status") status: String,
        @Part foto_bukti: MultipartBody.Part? = null
    ): Call<UpdateOrderResponse>

    @GET("get_chat_id.php")
    fun getChatId(@Query("courier_id") courierId: Int, @Query("customer_id") customerId: Int): Call<ChatIdResponse>

    @GET("get_chat_messages.php")
    fun getChatMessagesWithRole(@Query("chat_id") chatId: Int, @Query("user_id") userId: Int, @Query("user_type") userType: String): Call<ChatMessagesResponse>

    /**
     * A null chatId drops the chat_id part. message and senderType are RequestBody values, so the
     * caller chooses their media type.
     */
    @Multipart
    @POST("send_message.php")
    fun sendMessage(
        @Part("chat_id") chatId: Int?,
        @Part("sender_id") senderId: Int,
        @Part("receiver_id") receiverId: Int,
        @Part("message") message: RequestBody,
        @Part("sender_type") senderType: RequestBody,
        @Part image: MultipartBody.Part? = null
    ): Call<BasicResponse>

    /**
     * Annotation order does not matter to Retrofit; all three values arrive as separate multipart
     * parts.
     */
    @POST("update_courier_docs.php")
    @Multipart
    fun updateCourierDocs(@Part("courier_id") courierId: RequestBody, @Part("type") type: RequestBody, @Part image: MultipartBody.Part): Call<BasicResponse>

    /**
     * Coordinates are written with Double.toString, for example -6.2 is sent as "-6.2".
     */
    @FormUrlEncoded
    @POST("update_location_courier.php")
    fun updateLocation(@Field("courier_id") courierId: Int, @Field("latitude") lat: Double, @Field("longitude") lng: Double): Call<BasicResponse>

    /**
     * This endpoint takes the courier as "id" rather than courier_id and returns the same
     * LoginResponse shape as login.
     */
    @GET("get_courier_profile.php")
    fun getCourierProfile(@Query("id") id: Int): Call<LoginResponse>

    @FormUrlEncoded
    @POST("update_password_courier.php")
    fun updatePassword(
        @Field("courier_id") courierId: Int,
        @Field("old_password") oldPassword: String,
        @Field("new_password") newPassword: String
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("update_bank_info_courier.php")
    fun updateBankInfo(
        @Field("courier_id") courierId: Int,
        @Field("bank_name") bank: String,
        @Field("account_number") number: String,
        @Field("account_name") name: String
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("register_courier.php")
    fun registerDriverForm(
        @Field("name") name: String,
        @Field("phone") phone: String,
        @Field("password") password: String,
        @Field("nik") nik: String,
        @Field("jenis_kelamin") jenisKelamin: String,
        @Field("email") email: String,
        @Field("alamat_ktp") alamatKTP: String,
        @Field("kendaraan") kendaraan: String,
        @Field("merek_kendaraan") merek: String,
        @Field("tipe_kendaraan") tipe: String,
        @Field("tahun_kendaraan") tahun: String,
        @Field("plat_kendaraan") plat: String,
        @Field("no_sim") noSIM: String,
        @Field("tanggal_berakhir_sim") tanggalSIM: String,
        @Field("birth_date") birthDate: String
    ): Call<RegisterResponse>

    @GET("order_detail_courier.php")
    fun getOrderDetail(@Query("id") orderId: Int): Call<OrderDetailResponse>

    /**
     * Kotlin fills in the default on the caller's side, so Retrofit always receives a user_type
     * value.
     */
    @GET("get_wallet_balance.php")
    fun getWalletBalance(@Query("holder_id") holderId: Int, @Query("user_type") userType: String = "courier"): Call<WalletResponse>

    @GET("get_wallet_transactions.php")
    fun getWalletTransactions(
        @Query("holder_id") holderId: Int,
        @Query("user_type") userType: String = "courier",
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null
    ): Call<TransactionResponse>

    /**
     * The amount is written with Double.toString, so 50000 is sent as "50000.0".
     */
    @FormUrlEncoded
    @POST("withdraw_wallet.php")
    fun withdrawWallet(
        @Field("holder_id") holderId: Int,
        @Field("amount") amount: Double,
        @Field("user_type") userType: String = "courier"
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("topup_wallet.php")
    fun topupWallet(
        @Field("holder_id") holderId: Int,
        @Field("amount") amount: Double,
        @Field("user_type") userType: String = "courier"
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("update_fcm_token.php")
    fun updateFcmToken(
        @Field("courier_id") courierId: Int,
        @Field("fcm_token") token: String
    ): Call<BasicResponse>

    /**
     * Sender and receiver ratings are separate integer fields for the same order and courier.
     */
    @FormUrlEncoded
    @POST("submit_rating.php")
    fun submitRating(
        @Field("order_id") orderId: Int,
        @Field("courier_id") courierId: Int,
        @Field("rating_sender") ratingSender: Int,
        @Field("rating_receiver") ratingReceiver: Int,
        @Field("feedback") feedback: String
    ): Call<BasicResponse>

    /**
     * The status text is sent under the keterangan field name.
     */
    @FormUrlEncoded
    @POST("update_courier_status.php")
    fun updateCourierStatus(@Field("courier_id") courierId: Int, @Field("keterangan") status: String): Call<BasicResponse>

    @GET("get_courier_stats.php")
    fun getCourierStats(@Query("courier_id") courierId: Int): Call<StatsResponse>

    @GET("get_chat_list.php")
    fun getChatList(
        @Query("user_id") userId: Int,
        @Query("user_type") userType: String = "courier"
    ): Call<ChatListResponse>

    @FormUrlEncoded
    @POST("forgot_password_courier.php")
    fun forgotPassword(@Field("phone") phone: String): Call<BasicResponse>

    /**
     * No file is attached, so each value becomes its own text part; a newPrice of 12500 is sent as
     * "12500.0".
     */
    @Multipart
    @POST("update_shop_item_price.php")
    fun updateShopItemPrice(
        @Part("order_id") orderId: Int,
        @Part("item_name") itemName: String,
        @Part("new_price") newPrice: Double
    ): Call<BasicResponse>
    @GET("get_notifications_courier.php")
    fun getNotifications(@Query("courier_id") courierId: Int): Call<NotificationResponse>

    /**
     * Takes only the notification ID; no courier ID is sent with it.
     */
    @FormUrlEncoded
    @POST("update_notification_read.php")
    fun markNotificationRead(@Field("notif_id") notifId: Int): Call<BasicResponse>
}
