/*
 * Holds the user record and shares one copy in a LiveData that screens observe. visitorLogin
 * restores the copy saved in SPUtil, then sends the user id and mobile to the server and passes
 * the reply to updateUserInfo, which saves, parses and publishes it. logOut clears both copies.
 * VIP checks compare the parsed expiry with server time, or with device time when that is missing.
 */
package com.renlalio.baselibrary.bean

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 用户对象
 */
data class UserInfo2(
    val user_id: Int,
    val user_mobile: String,
    val user_vipLevel: Int,
    val user_vipExpire: String   // 会员到期时间
) {



    companion object {
        private const val USER_INFO_DATA = "user_info_data"
        /**
         * Null means no user is loaded or the user logged out.
         */
        val userInfoLiveData = MutableLiveData<UserInfo2?>(null)
        fun observe(owner: LifecycleOwner, observer: Observer<UserInfo2?>) {
            userInfoLiveData.observe(owner, observer)
        }

        fun logOut() {
            SPUtil.getInstance().putString(USER_INFO_DATA, "")
            userInfoLiveData.value = null
        }

        /**
         * True for a loaded user whose expiry is after server time, or when
         * PagerEnum.freeuseSwitch or PagerEnum.trialTime() is true.
         */
        fun isVip(): Boolean {
            val userInfo = getUserInfo()
            return  (userInfo?.isVip() ?: false) || PagerEnum.freeuseSwitch || PagerEnum.trialTime()
        }

        /**
         * JvmName avoids a JVM signature clash with getUserInfo().
         */
        val userInfo: UserInfo2? @JvmName("currentUserInfo") get() = getUserInfo()

        fun getUserInfo(): UserInfo2? {
            return userInfoLiveData.value
        }

        fun visitorLogin() {
            // 初始化用户信息
            initLocalUserInfo()
            // Read after the restore, so the request carries the saved id and mobile, or 0 and an
            // empty string when none was saved.
            val userInfo = getUserInfo()
            val data = mapOf<String, Any?>(
                "user_id" to (userInfo?.user_id ?: 0),
                "mobile" to (userInfo?.user_mobile ?: ""),
            )
            LocationNetworkUtil.sendPostSecret(
                "http://location.example/app/charge/vipInfo",
                data,
                { updateUserInfo(it) },
                { }
            )
        }

        /**
         * Saves the raw text before parsing, so it is stored even if parsing throws; postValue
         * updates the LiveData later on the main thread.
         */
        fun updateUserInfo(userInfo: String) {
            SPUtil.getInstance().putString(USER_INFO_DATA, userInfo)
            val gson = Gson()
            try {
                val userInfo2 = gson.fromJson(userInfo, UserInfo2::class.java)
                userInfoLiveData.postValue(userInfo2)
                val deviceToken = PushHelper.getDeviceToken()
                iLog(this, userInfo2.toString(), "更新用户信息")
                if (deviceToken != null) {
                    PushHelper.requestPushDeviceToken(userInfo2.user_id, deviceToken)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun initLocalUserInfo() {
            val userInfoStr = SPUtil.getInstance().getString(USER_INFO_DATA)
            val gson = Gson()
            try {
                val userInfo2: UserInfo2? = gson.fromJson(userInfoStr, UserInfo2::class.java)
                // A null parse result, such as when nothing is stored, leaves the LiveData
                // unchanged.
                userInfo2 ?: return
                // This uses setValue, so this must run on the main thread.
                userInfoLiveData.value = userInfo2
                val deviceToken = PushHelper.getDeviceToken()
                if (deviceToken != null) {
                    PushHelper.requestPushDeviceToken(userInfo2.user_id, deviceToken)
                }
                iLog(this, userInfoStr, "用户信息")
            } catch (e: Exception) {
            }
        }
    }

    var server_time: String? = null
    /**
     * 服务器时间毫秒值
     */
    var serverTimeMillis: Long = 0L
        get() {
            // 服务器时间为空时，用系统时间
            if (field == 0L) {
                // The first read caches the result; with no server_time it caches the device time
                // at that moment, which then stays fixed.
                field = getServiceDate()
            }
            return field
        }
        private set

    /**
     * VIP过期时间
     */
    var vipExpire: Long = 0
        get() {
            // Zero means not yet parsed; a user_vipExpire not in the yyyy-MM-dd HH:mm:ss form
            // makes parse throw from here.
            if (field == 0L) {
                field = getVipDate()
            }
            return field
        }
        private set

    private fun getVipDate(): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val date: Date? = sdf.parse(user_vipExpire)
        return date?.time ?: 0L
    }

    private fun getServiceDate(): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val date: Date? = server_time?.let { sdf.parse(it) }
        return date?.time ?: System.currentTimeMillis()
    }


    /**
     * True when expiry is more than one year after the device's current time.
     */
    fun isPermanentVip(): Boolean {
        val instance: Calendar = Calendar.getInstance()
        instance.set(Calendar.YEAR, instance[Calendar.YEAR] + 1)
        return vipExpire> instance.timeInMillis
    }

    fun isVip(): Boolean {
        return vipExpire > serverTimeMillis
    }

}
