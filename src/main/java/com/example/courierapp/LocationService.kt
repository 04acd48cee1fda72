/*
 * Commands arrive through onStartCommand. Location fixes also arrive on the main thread, because
 * updates are requested on the main looper, so tracking and the target fields are only touched
 * there. Each fix starts an upload on an IO coroutine, then is checked against the target if one
 * is set. A restart under START_STICKY delivers a null intent, which matches no action, so
 * tracking is not resumed until a new ACTION_START arrives.
 */
package com.example.courierapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shares the courier's location while online. ACTION_START posts the foreground notification and
 * sends each fix with updateLocation; ACTION_SET_TARGET (lat, lng extras) makes the next fix
 * within ARRIVAL_RADIUS_METERS of that point broadcast "ACTION_ARRIVED" once; ACTION_STOP ends it.
 */
class LocationService : Service(), LocationListener {

    companion object {
        private const val CHANNEL_ID = "location_sharing"
        private const val NOTIFICATION_ID = 2001
        /**
         * For example, a fix 30 m from the target counts as an arrival, and one 60 m away does
         * not.
         */
        private const val ARRIVAL_RADIUS_METERS = 50f
        /**
         * requestLocationUpdates takes this as the minimum time between fixes, and MIN_DISTANCE_M
         * as the minimum movement between them.
         */
        private const val MIN_INTERVAL_MS = 10_000L
        private const val MIN_DISTANCE_M = 10f
    }

    private lateinit var locationManager: LocationManager
    private lateinit var sessionManager: SessionManager
    /**
     * Keeps a repeated ACTION_START from registering the listener a second time.
     */
    private var tracking = false
    /**
     * Null means there is no target; both coordinates are set together and cleared together.
     */
    private var targetLat: Double? = null
    private var targetLng: Double? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sessionManager = SessionManager(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ACTION_START" -> startTracking()
            "ACTION_SET_TARGET" -> {
                // A missing extra reads as 0.0, so the target is still set, at that coordinate.
                targetLat = intent.getDoubleExtra("lat", 0.0)
                targetLng = intent.getDoubleExtra("lng", 0.0)
            }
            "ACTION_STOP" -> {
                stopTracking()
                // After a stop the system should not restart the service.
                return START_NOT_STICKY
            }
        }
        // Also returned for an unknown or null action.
        return START_STICKY
    }

    private fun startTracking() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Berbagi Lokasi", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_gps)
            .setContentTitle("Status: Aktif")
            .setContentText("Lokasi Anda dibagikan untuk menerima pesanan")
            .setOngoing(true)
            .build()
        // The notification is posted on every ACTION_START, before the check for tracking that is
        // already running.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)

        if (tracking) return
        try {
            // Throws SecurityException when the location permission is not granted.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
            // Set only after the request succeeds, so a failed start leaves tracking false.
            tracking = true
        } catch (e: SecurityException) {
            // Without the location permission there is nothing to share.
            stopTracking()
        }
    }

    private fun stopTracking() {
        locationManager.removeUpdates(this)
        tracking = false
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which removes the updates again.
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        // The session read and the upload run on IO, so the arrival check below does not wait for
        // them.
        CoroutineScope(Dispatchers.IO).launch {
            // No stored courier maps to 0, and 0 skips the upload.
            val courierId = sessionManager.getCourierId() ?: 0
            if (courierId != 0) {
                ApiClient.getInstance(applicationContext)
                    .updateLocation(courierId, location.latitude, location.longitude)
                    .enqueue(object : Callback<BasicResponse> {
                        // Replies and failures are ignored; the next fix sends a new position.
                        override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {}
                        override fun onFailure(call: Call<BasicResponse>, t: Throwable) {}
                    })
            }
        }

        // With no target set, the fix only triggers the upload.
        val lat = targetLat ?: return
        val lng = targetLng ?: return
        val distance = FloatArray(1)
        // distanceBetween writes the distance in metres into distance[0].
        Location.distanceBetween(location.latitude, location.longitude, lat, lng, distance)
        if (distance[0] <= ARRIVAL_RADIUS_METERS) {
            // One arrival per target; OrderDetailActivity sets the next one.
            targetLat = null
            targetLng = null
            // A local broadcast reaches only receivers in this process that are registered for
            // "ACTION_ARRIVED".
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ACTION_ARRIVED"))
        }
    }

    override fun onDestroy() {
        // Also unregisters when the service is destroyed without ACTION_STOP.
        locationManager.removeUpdates(this)
        super.onDestroy()
    }
}
