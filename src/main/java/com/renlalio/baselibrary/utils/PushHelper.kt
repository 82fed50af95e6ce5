/*
 * Sets up Umeng analytics and push around one stored value, the device token. The registration
 * callback in init is the only writer of that token here, and getDeviceToken reads it back.
 */
package com.renlalio.baselibrary.utils

import android.content.Context
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback

/**
 * 友盟统计与推送：preInit 在应用启动时调用，init 在用户同意协议后调用。
 * 推送注册得到的设备 token 保存在本地，并为已登录的用户上报给服务器。
 */
object PushHelper {
    private const val APP_KEY = "YOUR_UMENG_APPKEY"
    private const val MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET"
    private const val DEVICE_TOKEN_KEY = "push_device_token"

    fun preInit(context: Context) {
        UMConfigure.preInit(context, APP_KEY, BaseConstant.channel)
    }

    fun init(context: Context) {
        UMConfigure.init(context, APP_KEY, BaseConstant.channel, UMConfigure.DEVICE_TYPE_PHONE, MESSAGE_SECRET)
        PushAgent.getInstance(context).register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                iLog(deviceToken, "推送注册成功")
                SPUtil.getInstance().putString(DEVICE_TOKEN_KEY, deviceToken)
                // With no user yet, the token is only stored; reporting it later needs
                // requestPushDeviceToken with getDeviceToken's value.
                UserInfo2.getUserInfo()?.let { requestPushDeviceToken(it.user_id, deviceToken) }
            }

            override fun onFailure(errCode: String, errDesc: String) {
                eLog("$errCode:$errDesc", "推送注册失败")
            }
        })
    }

    /**
     * Null until a registration has succeeded at least once on this install.
     */
    fun getDeviceToken(): String? = SPUtil.getInstance().getString(DEVICE_TOKEN_KEY)

    /**
     * Fire and forget: both the reply and any error are only logged.
     */
    fun requestPushDeviceToken(userId: Int, deviceToken: String) {
        LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/app/deviceToken",
            mapOf("user_id" to userId, "device_token" to deviceToken, "user_type" to BaseConstant.user_type),
            { iLog(it, "上报推送token") },
            { eLog(it, "上报推送token") }
        )
    }
}
