/*
 * Talks to the message endpoints through LocationNetworkUtil. The companion queries the unread
 * count since a stored time and publishes it on a process-wide LiveData. The instance methods load
 * a page of messages and accept or reject friend requests, each reply passing through
 * handleResponse so callers get parsed data or a message string.
 */
package com.gardalix.position.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.gardalix.position.bean.MessageBean
import com.gardalix.position.fragment.MessageFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import org.json.JSONObject

class MessageViewModel : ViewModel() {
    companion object {
        /**
         * Stored time sent with every count query; until updateOldCount has run once, SPUtil
         * returns its default 0.
         */
        private const val OLD_MESSAGE_TIME_KEY = "old_message_time"

        /** 新消息条数，消息页的角标显示它 */
        val newFriendsLiveData = MutableLiveData<Int>()

        /** 查询上次看过之后的新消息条数，callback 收到是否有新消息 */
        fun getNewMessageShow(userId: Int, callback: (Boolean) -> Unit) {
            LocationNetworkUtil.sendPostSecret(
                "http://api.example/weilaixing/first/newMessageCount",
                mapOf("user_id" to userId, "time" to SPUtil.getInstance().getLong(OLD_MESSAGE_TIME_KEY)),
                { response ->
                    val count = try {
                        // A reply like {code:200, data:3} yields 3. Any other code, a missing
                        // field or unparsable text yields 0, which the callback sees as false.
                        JSONObject(response).run { if (getInt("code") == 200) getInt("data") else 0 }
                    } catch (e: Exception) {
                        0
                    }
                    // setValue needs the main thread, and Volley's default delivery runs response
                    // callbacks there. A network error leaves the LiveData at its previous value.
                    newFriendsLiveData.value = count
                    callback(count > 0)
                },
                { callback(false) }
            )
        }

        /** 记下已看到的最新消息时间 */
        fun updateOldCount(time: Long) {
            SPUtil.getInstance().putLong(OLD_MESSAGE_TIME_KEY, time)
        }
    }

    private val gson = Gson()

    fun requestMessage(
        type: MessageFragment.MessageType, userId: Int, page: Int,
        successAction: (List<MessageBean>) -> Unit, failAction: (String) -> Unit
    ) {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/messageList",
            mapOf("user_id" to userId, "type" to type.id, "page" to page),
            { response ->
                handleResponse(response, failAction) {
                    // TypeToken keeps the List<MessageBean> element type that erasure would lose;
                    // a parse error here is caught by handleResponse and reported as 服务异常.
                    successAction(gson.fromJson(it.getString("data"), object : TypeToken<List<MessageBean>>() {}.type))
                }
            },
            { failAction("服务异常") }
        )
    }

    fun requestAgree(userId: Int, messageId: Int, senderId: Int, successAction: () -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/agreeFriend",
            mapOf("user_id" to userId, "message_id" to messageId, "sendout_user_id" to senderId),
            { handleResponse(it, failAction) { successAction() } },
            { failAction("服务异常") }
        )
    }

    fun requestReject(userId: Int, messageId: Int, successAction: () -> Unit, failAction: (String) -> Unit) {
        LocationNetworkUtil.sendPostSecret(
            "http://api.example/weilaixing/first/rejectFriend",
            mapOf("user_id" to userId, "message_id" to messageId),
            { handleResponse(it, failAction) { successAction() } },
            { failAction("服务异常") }
        )
    }
}
