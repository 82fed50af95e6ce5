// Stand-in for the Wayz location SDK: fixes come from Android's LocationManager, and the address
// and city from the platform's Geocoder where it gives one.
package com.wayz.location

import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

class WzLocation(location: Location) : Location(location) {
    var address: String? = null
    var city: String? = null
}

class WzException(val errorCode: Int?, val errorMessage: String?) : Exception(errorMessage)

interface WzLocationListener {
    fun onLocationReceived(wzLocation: WzLocation?)
    fun onLocationError(e: WzException?)
}

class WzLocationClientOption {
    var isFastLocation = false
    var isOnceLocate = false
    var interval = 2_000L
    var isNeedPosition = false
}

object MapsInitializer {

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
}

class WzLocationClient(context: Context) {
    companion object {
        /** 没有定位权限或定位服务 */
        const val ERROR_NO_PROVIDER = 12
    }

    private val context = context.applicationContext
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var listener: LocationListener? = null
    var locationOption = WzLocationClientOption()

    fun startLocation(wzListener: WzLocationListener) {
        stopLocation()
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
        if (provider == null) {
            wzListener.onLocationError(WzException(ERROR_NO_PROVIDER, "定位服务不可用"))
            return
        }
        val once = locationOption.isOnceLocate
        val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (once) stopLocation()
                wzListener.onLocationReceived(toWzLocation(location))
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        listener = locationListener
        try {
            manager.requestLocationUpdates(provider, locationOption.interval, 0f, locationListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            listener = null
            wzListener.onLocationError(WzException(ERROR_NO_PROVIDER, e.message))
        }
    }

    fun stopLocation() {
        listener?.let { manager.removeUpdates(it) }
        listener = null
    }

    private fun toWzLocation(location: Location) = WzLocation(location).apply {
        if (locationOption.isNeedPosition) {
            try {
                @Suppress("DEPRECATION")
                Geocoder(context).getFromLocation(latitude, longitude, 1)?.firstOrNull()?.let {
                    address = it.getAddressLine(0)
                    city = it.locality
                }
            } catch (e: Exception) {
            }
        }
    }
}
