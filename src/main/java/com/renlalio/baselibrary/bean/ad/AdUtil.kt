/*
 * Sends two fire-and-forget requests on the shared BaseConstant.volley queue. askADConfig fetches
 * the config for this app name, version and channel, stores each page's JSON through
 * PagerEnum.putAdConfig and updates ad IDs through AdKeyEnum.initKey. askIp reports the device
 * brand and model, but only for the "_huawei" channel and only within three days of the given
 * timestamp. Neither call returns a result; the effects are the stored values and the logs.
 */
package com.renlalio.baselibrary.bean.ad

import android.os.Build
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

/**
 * 描述：广告工具
 */
object AdUtil {


    /**
     * 获取 AdConfig
     * (alert_page,对话框配置)
     * (start_page,开屏配置)
     * (exit_page,退出配置)
     * (freeuse_page,免费配置,默认免费状态)
     * (freetrial_page,试用配置,默认直接开启)
     * */
    fun askADConfig(version: String = BaseConstant.context.packageManager.getPackageInfo(
        BaseConstant.context.packageName,
        0
    ).versionName, channel: String = BaseConstant.channel, name: String = BaseConstant.context.packageName){
        val url = "http://203.0.113.10:8080/ytkapplicaton/weilaiLocation?name=$name&version=$version&channel=$channel"
        eLog(url, "广告url")
        // The error listener does nothing, so a failed request leaves the previously cached page
        // configs and ad IDs in place.
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,{
            val jsonObject = it.getJSONObject("data")
            iLog(jsonObject.toString(), "广告配置")
            try {

                // Each page has its own try, so a missing or non-string key skips only that page.
                for (item in PagerEnum.values()) {
                    try {
                        val adPager = jsonObject.getString(item.key)
                        item.putAdConfig(adPager)
                    }catch (e: Exception){
                    }
                }
                // Runs after the pages are stored. If "Advertisement" is missing, getJSONObject
                // throws, the outer catch swallows it, and the ad IDs stay as they were while the
                // page configs are already updated.
                AdKeyEnum.initKey(jsonObject.getJSONObject("Advertisement"))
            }catch (e: Exception){
            }finally {
            }
        },{

        })
        val requestQueue = BaseConstant.volley
        requestQueue.add(jsonObjectRequest)
    }


    fun askIp(versionCreateTime: Long) {
        if (BaseConstant.channel != "_huawei"){
            iLog("非华为渠道不获取ip")
            return
        }
        // The cutoff is now minus 259,200,000 ms, which is three days. A versionCreateTime older
        // than that stops the request.
        val currentTimeMillis = System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000L)
        val edit = versionCreateTime
        if (currentTimeMillis > edit){
            // 4320 minutes equals the same three days.
            iLog("已过期,时间超过${4320}\u5206钟", "请求ip")
            return
        }else{
            // The remaining time is versionCreateTime + three days − now, in milliseconds.
            iLog("未过期,还剩${(edit - System.currentTimeMillis() + (3 * 24 * 60 * 60000))}\u6beb秒")
        }
        val versionName = BaseConstant.versionName
        val mtype = "${Build.BRAND} ${Build.MODEL}"
        // Spaces in the brand/model string become underscores. For example, "Brand X1" is sent as
        // "Brand_X1".
        val channelUrl = "http://203.0.113.10:8080/ytkapplicaton/ipInsert?name=${BaseConstant.context.packageName}&version=$versionName&channel=${BaseConstant.channel}&model=${mtype.replace(" ", "_")}"
        iLog(channelUrl, "请求ip,url")
        // Both the response and any error are only logged.
        val request = StringRequest(channelUrl, {
            iLog(it, "请求ip")
        }, {
            iLog(it.stackTraceToString(), "请求ip")
        })

        val requestQueue = BaseConstant.volley
        requestQueue.add(request)
    }
}
