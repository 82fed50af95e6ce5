// Stand-in for the Umeng common SDK, whose obfuscated classes fail the JVM's bytecode verifier
// here: set-up calls are logged, and no OAID comes from it on this device.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log
import com.umeng.commonsdk.listener.OnGetOaidListener

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
        Log.i("UMConfigure", "preInit $appKey $channel")
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {
        Log.i("UMConfigure", "init $appKey $channel")
    }

    @JvmStatic
    fun getOaid(context: Context, listener: OnGetOaidListener) {
        listener.onGetOaid(null)
    }
}
