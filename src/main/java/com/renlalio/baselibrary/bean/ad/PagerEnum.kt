/*
 * Each constant names a server page whose raw JSON config is cached in SPUtil under that key. The
 * companion derives switches from these configs, falling back to fixed defaults when nothing is
 * cached or parsing fails. It also tracks a one-time trial per user under keys suffixed with
 * user_id: tryTrial writes the expiry time and a used flag, and trialTime and trialExpireTime read
 * the expiry back.
 */
package com.renlalio.baselibrary.bean.ad

import com.google.gson.Gson
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog

/**
 * 描述：页面枚举
 */
enum class PagerEnum(val key:String) {

    start_page("start_page")
    ,exit_page("exit_page")
    ,alert_page("alert_page")
    ,freeuse_page("freeuse_page")
    ,freetrial_page("freetrial_page");

    companion object{
        /**
         * Without a config, the dialog switch is off with time 10.
         */
        val alertSwitch: SwitchInfo get() {
            val adConfig = alert_page.getAdConfig()
            val switchInfo: SwitchInfo
            val nativeScreenBean = adConfig?.native_screen
            iLog("state:${nativeScreenBean?.status},time:${nativeScreenBean?.times}", "对话框开关")
            switchInfo = SwitchInfo(
                nativeScreenBean?.status ?: false,
                nativeScreenBean?.times ?: 10
            )
            return switchInfo
        }

        fun isBDMailiang(): Boolean{
            return (BaseConstant.channel == "_bd001" || BaseConstant.channel == "_bd002" || BaseConstant.channel == "_bd003")
        }

        val freeuseSwitch: Boolean get() {
            val adConfig = freeuse_page.getAdConfig()
            val nativeScreenBean = adConfig?.native_screen
            iLog("state:${nativeScreenBean?.status},time:${nativeScreenBean?.times}", "免费开关")
            // Unlike the other switches, this one defaults to on when the config or native_screen
            // is missing.
            return  nativeScreenBean?.status ?: true
        }

        val freetrialSwitch: SwitchInfo get() {
            val adConfig = freetrial_page.getAdConfig()
            val switchInfo: SwitchInfo
            val nativeScreenBean = adConfig?.native_screen
            iLog("所有都打开试用")
            // The state is always true whatever the config says. Only the time, in seconds, comes
            // from the config, with 120 as the default.
            switchInfo = SwitchInfo(true, nativeScreenBean?.times ?: 120)
            return switchInfo
        }

        /**
         * 获取试用结束的时间,未登录返回0
         * */
        fun trialExpireTime(): Long{
            val userInfo = UserInfo2.getUserInfo() ?: return 0
            return SPUtil.getInstance().getLong(TRY_TRIAL_TIME + userInfo.user_id)
        }

        /**
         * 判断当前是否处于试用期内
         * */
        fun trialTime(): Boolean{
            val userInfo = UserInfo2.getUserInfo() ?: return false
            val time = SPUtil.getInstance().getLong(TRY_TRIAL_TIME + userInfo.user_id)
            val curTime = System.currentTimeMillis()
            // The trial is active only while the current time is before the stored expiry.
            return curTime < time
        }

        /**
         * 申请试用,每个用户只能申请一次
         * */
        fun tryTrial(action: (r: Boolean, msg: String) -> Unit){
            // When no user is logged in, action reports failure, and the return inside run exits
            // tryTrial.
            val userInfo = UserInfo2.getUserInfo() ?: action(false, "请先登录").run { return }
            //已经申请过试用
            if (SPUtil.getInstance().getBoolean(TRY_TRIAL_KEY + userInfo.user_id, false)){
                action(false, "每个用户只能申请试用一次")
                return
            }

            val freetrialSwitch = PagerEnum.freetrialSwitch
            //开始计时
            val time = freetrialSwitch.time * 1000L
            SPUtil.getInstance().putLong(TRY_TRIAL_TIME + userInfo.user_id, System.currentTimeMillis() + time)
            SPUtil.getInstance().putBoolean(TRY_TRIAL_KEY + userInfo.user_id, true)
            action(true, "恭喜您，成功试用${freetrialSwitch.time / 60}分钟")
        }

        private const val TRY_TRIAL_TIME = "try_trial_time_"
        private const val TRY_TRIAL_KEY = "try_trial_k_"

        fun getAdStatus(): Boolean{
            val adConfig = start_page.getAdConfig()
            // Without a start_page config, the splash ad is off.
            return adConfig?.spread_screen?.status ?: false
        }

        fun getSplashAdTime(): Int{
            val adConfig = start_page.getAdConfig()
            // Without a config, the splash time is 0.
            return adConfig?.spread_screen?.times ?: 0
        }
    }

    fun getAdConfig(): AdPager ?{
        try {
            // Parses the cached JSON on every call, so nothing is held in memory. A missing entry
            // or malformed JSON yields null.
            return Gson().fromJson(SPUtil.getInstance().getString(key, null), AdPager::class.java)
        }catch (e: Exception){

        }
        return null
    }
    fun putAdConfig(adPager: String){
        // Stores the server string unparsed; it is only validated later by getAdConfig.
        SPUtil.getInstance().putString(key, adPager)
    }

    class SwitchInfo(val state: Boolean, val time: Int)
}
