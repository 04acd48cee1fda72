/*
 * Builds the Retrofit ApiService used by the app and routes every call through one OkHttp client.
 * Interceptors run in the order they are added: authInterceptor first stamps the API key, courier
 * ID, integrity and Accept headers, then loggingInterceptor records the request. The courier ID is
 * read from SessionManager on every request, so a login or logout affects the next call without
 * rebuilding the client. getInstance caches a single ApiService built from the application
 * context.
 */
package com.example.courierapp

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient(private val context: Context) {

    /**
     * The courier.api.url system property overrides this default. Retrofit rejects a base URL that
     * does not end with a slash.
     */
    private val BASE_URL = System.getProperty("courier.api.url", "https://api.courier.example/api/")
    private val API_SECURITY_KEY = "YOUR_API_SECURITY_KEY" // Kunci Keamanan

    // Session Manager untuk ambil ID Kurir yang sedang login
    private val sessionManager = SessionManager(context)

    // INTERCEPTOR: Otak Pengirim Header
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()

        // Gunakan runBlocking untuk ngambil ID Kurir secara sinkron
        val courierId = runBlocking {
            // If no courier ID is stored, the header is sent as "0" rather than being left out.
            sessionManager.getCourierId() ?: 0
        }

        // header() replaces any header of the same name that is already on the request, so these
        // values always win.
        val requestBuilder = original.newBuilder()
            .header("X-Api-Key", API_SECURITY_KEY)           // Kunci Pintu
            .header("X-Courier-ID", courierId.toString())     // Identitas Diri
            .header("X-App-Integrity", "Courier-Verified-App")
            .header("Accept", "application/json")
            .method(original.method, original.body)

        val request = requestBuilder.build()
        chain.proceed(request)
    }

    // Logging buat Debug: bodies (passwords, personal data) are logged only in a debuggable build
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // The logger runs after authInterceptor, so it sees the added key header; masking it keeps
        // the key out of logged headers.
        redactHeader("X-Api-Key")
    }

    // Konfigurasi OkHttp
    private val okHttp = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit tries converter factories in order. Scalars comes first so String and primitive
     * parts and bodies go out as plain text, not as JSON-quoted values; Gson handles the response
     * models.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttp)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    companion object {
        @Volatile
        private var instance: ApiService? = null

        fun getInstance(context: Context): ApiService {
            // Only the first caller's context is used. Later calls return the cached service
            // whatever context they pass.
            return instance ?: synchronized(this) {
                ApiClient(context.applicationContext).apiService.also { instance = it }
            }
        }
    }
}
