/*
 * Account requests for write-off and the share link, plus handleResponse, the reply check that
 * MessageViewModel and SendViewModel also call.
 */
package com.gardalix.position.model

import androidx.lifecycle.ViewModel
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import org.json.JSONObject

class MyViewModel : ViewModel() {
    /** 注销账号，成功后退出登录 */
    fun requestWriteOff(userId: Int, successAction: () -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "https://api.example/usercenter/app/writeOff",
            mapOf("user_id" to userId, "user_type" to BaseConstant.user_type),
            { response ->
                handleResponse(response, failAction) {
                    // Local logout runs before successAction, so the caller already sees no user
                    // when it reacts.
                    UserInfo2.logOut()
                    successAction()
                }
            },
            { failAction("注销失败") }
        )
    }

    /** 分享给好友的链接 */
    fun requestShareLink(successAction: (String) -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/shareLink",
            mapOf("user_package" to BaseConstant.context.packageName),
            { response -> handleResponse(response, failAction) { successAction(it.getString("data")) } },
            { failAction("获取分享链接失败") }
        )
    }
}

/** Passes the server's answer to success when its code is 200, else its message to failAction. */
internal fun handleResponse(response: String, failAction: (String) -> Unit, success: (JSONObject) -> Unit) {
    // The try also wraps success, so an exception from the caller's callback or a missing msg
    // field ends in failAction("服务异常"). For example, {code:500,msg:"x"} gives failAction("x").
    try {
        val json = JSONObject(response)
        if (json.getInt("code") == 200) success(json) else failAction(json.getString("msg"))
    } catch (e: Exception) {
        failAction("服务异常")
    }
}
