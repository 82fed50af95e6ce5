/*
 * Sends a friend invitation for one user to a phone number and reports the outcome through two
 * callbacks. At most one request is held at a time: each call cancels the previous one, and
 * clearing the view model cancels the last.
 */
package com.gardalix.position.model

import androidx.lifecycle.ViewModel

import com.android.volley.toolbox.StringRequest
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

import org.json.JSONObject

class AddFriendsViewModel: ViewModel() {
    private var addFriend: StringRequest? = null

    fun requestAddFriends(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        // Cancelling first means a quick second call drops the earlier request, so only the latest
        // one reaches its callbacks.
        addFriend?.cancel()
        addFriend = LocationNetworkUtil.sendPostSecret(
            url = "https://api.example/weilaixing/notice/sendInvite",
            params = mapOf(
                "user_id" to userId,
                "user_type" to BaseConstant.user_type,
                "fred_phone" to phoneNumber
            ),
            successAction = {
                iLog(it, "添加好友请求")
                try {
                    val req = JSONObject(it)
                    // msg is read before code is checked, so a reply without msg fails through the
                    // catch even when code is 200.
                    val msg = req.getString("msg")
                    // Code 200 counts as success; any other code passes the server's msg to
                    // failAction.
                    if (req.getInt("code") == 200) successAction() else failAction(msg)
                }catch (e: Exception) {
                    failAction("发送好友请求失败")
                    e.printStackTrace()
                }
            },
            errorAction = {
                failAction("发送好友请求失败," + it)
                eLog(it, "添加好友请求")
            }
        )
    }

    override fun onCleared() {
        super.onCleared()
        addFriend?.cancel()
    }
}
