/*
 * Holds the ad unit IDs. Each constant starts from its built-in default, which is replaced by any
 * value cached in SPUtil under the constant's name. initKey then applies server-sent values and
 * caches them, so the next launch starts from the server's IDs.
 */
package com.renlalio.baselibrary.bean.ad

import com.renlalio.baselibrary.utils.SPUtil
import org.json.JSONObject

/**
 * 广告key枚举,可由服务端配置覆盖并缓存到本地
 */
enum class AdKeyEnum(initKey: String) {

    kTouTiaoAppKey("TOUTIAO_APP_ID"),
    kTouTiaoKaiPing("TOUTIAO_SPLASH_AD_ID"),
    kTouTiaoBannerKey("TOUTIAO_BANNER_AD_ID"),
    kTouTiaoChaPingKey("TOUTIAO_INTERSTITIAL_AD_ID"),
    kTouTiaoJiLiKey("TOUTIAO_REWARD_AD_ID"),
    kTouTiaoSeniorKey("TOUTIAO_SENIOR_AD_ID"),
    kGDTMobSDKAppKey("GDT_APP_ID"),
    kGDTMobSDKChaPingKey("GDT_INTERSTITIAL_AD_ID"),
    kGDTMobSDKKaiPingKey("GDT_SPLASH_AD_ID"),
    kGDTMobSDKBannerKey("GDT_BANNER_AD_ID"),
    kGDTMobSDKNativeKey("GDT_NATIVE_AD_ID"),
    kGDTMobSDKJiLiKey("GDT_REWARD_AD_ID"),
    kTouTiaoFullScreenVideoKey(""),
    kTouTiaoDrawVideoKey("");

    /**
     * Computed once for each constant, when the enum is first loaded. If SPUtil returns null, the
     * default passed to the constructor is kept.
     */
    var keyValue = SPUtil.getInstance().getString(name, initKey)?:initKey
        private set

    companion object{
        fun initKey(jsonObject: JSONObject){
            AdKeyEnum.values().forEach {
                val key = jsonObject.optString(it.name)
                // An absent or blank field leaves both the current value and the cached copy
                // unchanged. So a partial server response only overrides the keys it names.
                if (key.isNotBlank()){
                    it.keyValue = key
                    SPUtil.getInstance().putString(it.name, key)
                }
            }
        }
    }
}
