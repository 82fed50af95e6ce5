/*
 * A started service that keeps location running from onCreate to onDestroy. Each WzLocation is
 * published on a companion LiveData, saved through LocationFragment.updateLastLocation and, when a
 * user is logged in, posted to the upload endpoint. Because the LiveData lives in the companion,
 * observers can register before the service starts.
 */
package com.gardalix.position.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.gardalix.position.fragment.LocationFragment
import com.gardalix.position.keep.LockReceiver
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.wayz.location.WzLocation
import com.wz.location.map.extend.WzLocationHelper

/**
 * 持续定位：每次定位交给观察者，记为最后位置，并为已登录的用户上传，好友的轨迹即由此而来。
 */
class LocationUpdateService : Service() {
    companion object {
        private val locationLiveData = MutableLiveData<WzLocation>()

        fun startOneSelf(context: Context) {
            context.startService(Intent(context, LocationUpdateService::class.java))
        }

        fun observe(owner: LifecycleOwner, observer: (WzLocation) -> Unit) {
            locationLiveData.observe(owner) { observer(it) }
        }
    }

    /**
     * Lazy so the helper is built in onCreate, after the service's base Context is attached, not
     * during construction when this cannot yet act as a Context.
     */
    private val locationHelper by lazy { WzLocationHelper(this) }

    override fun onCreate() {
        super.onCreate()
        LockReceiver.registerReceiver(this)
        // Results that are not WzLocation are ignored, and failures are only logged here.
        locationHelper.startLocation({ location, _ ->
            (location as? WzLocation)?.let { onLocation(it) }
        }, { code, message ->
            eLog("$code:$message", "定位失败")
        })
    }

    private fun onLocation(location: WzLocation) {
        locationLiveData.value = location
        LocationFragment.updateLastLocation(location)
        // The steps above run even when logged out; only the upload needs a user.
        val user = UserInfo2.getUserInfo() ?: return
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/uploadLocation",
            mapOf(
                "user_id" to user.user_id,
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "address" to (location.address ?: "")
            ),
            { iLog(it, "上传位置") },
            { eLog(it, "上传位置") }
        )
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, which reruns onCreate
     * and starts location again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        super.onDestroy()
        locationHelper.stopLocation()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
