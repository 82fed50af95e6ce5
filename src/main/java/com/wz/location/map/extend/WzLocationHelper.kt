/*
 * Wraps a single location client for one-shot or continuous position requests. It turns the
 * listener callbacks into two lambdas: success receives the location and its address, failure
 * receives the error code and message. Both start methods replace the client's option before
 * starting, so the latest call sets the mode.
 */
package com.wz.location.map.extend

import android.content.Context
import android.location.Location
import com.wayz.location.WzException
import com.wayz.location.WzLocation
import com.wayz.location.WzLocationClient
import com.wayz.location.WzLocationClientOption
import com.wayz.location.WzLocationListener

class WzLocationHelper constructor(context: Context){
    /**
     * One client serves both modes, so stopLocation stops whichever start method ran last.
     */
    private val locationClient = WzLocationClient(context)

    /**
     * 开始一次定位
     * @param callback 成功
     * @param errorCallback 失败
     */
    fun startOneLocation(callback: (location: Location?, address: String?) -> Unit,
                         errorCallback: (errorCode: Int? ,errorMessage: String?) -> Unit){
        locationClient.run {
            // Each call builds a fresh option: one fix only, position data requested and fast
            // location turned off.
            locationOption = WzLocationClientOption().apply {
                isFastLocation = false
                isOnceLocate = true
                isNeedPosition =true
            }
            startLocation(object : WzLocationListener {
                override fun onLocationReceived(wzLocation: WzLocation?) {
                    // The WzLocation is passed as a Location. A null result gives a null address
                    // as well.
                    callback.invoke(wzLocation,wzLocation?.address)
                }
                override fun onLocationError(e: WzException?) {
                    errorCallback.invoke(e?.errorCode,e?.errorMessage)
                }
            })
        }
    }

    /**
     * 开始持续定位
     * @param callback 成功
     * @param errorCallback 失败
     */
    fun startLocation(callback: (location: Location?, address: String?) -> Unit,
                         errorCallback: (errorCode: Int? ,errorMessage: String?) -> Unit){
        locationClient.run {
            locationOption = WzLocationClientOption().apply {
                isFastLocation = false
                isOnceLocate = false
                // Same setup as the one-shot path, except that updates keep coming at this
                // interval until stopLocation is called.
                interval = 120_000
                isNeedPosition =true
            }
            startLocation(object : WzLocationListener {
                override fun onLocationReceived(wzLocation: WzLocation?) {
                    callback.invoke(wzLocation,wzLocation?.address)
                }
                override fun onLocationError(e: WzException?) {
                    errorCallback.invoke(e?.errorCode,e?.errorMessage)
                }
            })
        }
    }

    /**
     * 停止定位
     */
    fun stopLocation() = locationClient.stopLocation()

}
