/*
 * Keeps a friend list shared by all instances and sends the friend-related POST calls: list,
 * remark, delete, visibility permission, invite and pending message. Each call kind keeps its
 * request in its own field, so a repeated call cancels the earlier one, and onCleared cancels them
 * all. Replies are parsed as JSON, where code 200 means success; otherwise the server's msg, or a
 * fixed fallback text on parse or network errors, goes to failAction. pullNewMsg builds on
 * requestNewMsg and compares the message time against the timestamp that putIgnoreMsg stores in
 * SPUtil.
 */
package com.gardalix.position.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.toolbox.StringRequest
import com.gardalix.position.bean.MessageBean
import com.gardalix.position.bean.UserBean
import com.gardalix.position.fragment.LocationFragment
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import org.json.JSONObject

class HomeViewModel : ViewModel() {

    companion object {
        private const val IGNORE_MSG_KEY = "ignore_msg_k"
        /**
         * Built once, on first access, from the last known location, with "0" coordinates when
         * there is none. Its user_id is rewritten each time userInfoLiveData emits, and becomes 0
         * when the emitted value is null.
         */
        val myselfUserBean by lazy {
            val myLocation = LocationFragment.getLastLocation()
            UserBean().apply {
                UserInfo2.userInfoLiveData.observeForever {
                    user_id = it?.user_id ?: 0
                }
                place_str = myLocation?.address ?: "未知"
                remark = "我自己"
                latitude = myLocation?.latitude?.toString() ?: "0"
                longitude = myLocation?.longitude?.toString() ?: "0"
            }
        }
        /**
         * Lives in the companion, so every HomeViewModel reads and writes the same list; it starts
         * with only the self entry.
         */
        val userDataModel = MutableLiveData<List<UserBean>>(listOf(myselfUserBean))
    }

    private val gson = Gson()

    /**
     * Each field holds the latest request of one kind so that the next call of that kind, or
     * onCleared, can cancel it.
     */
    private var notSee: StringRequest? = null
    private var friendRequest: StringRequest? = null
    private var reRemarks: StringRequest? = null
    private var delete: StringRequest? = null
    private var addFriend: StringRequest? = null
    private var newMsg: StringRequest? = null

    fun requestFriendData(userId: Int) {
        // Cancelling the earlier list request stops its callbacks from being delivered, so a stale
        // reply cannot overwrite a newer list.
        friendRequest?.cancel()
        friendRequest = LocationNetworkUtil.sendPostSecret("http://api.example/weilaixing/first/friendList",
            mapOf("user_id" to userId),
            {
                iLog(this, it, "好友信息")
                // The self entry is always first, even when parsing fails or the array is empty.
                val toList = ArrayList<UserBean>().apply {
                    add(myselfUserBean)
                }
                try {
                    JSONObject(it).getJSONArray("data").also { jsonArray ->
                        val length = jsonArray.length()
                        for (index in 0 until length) {
                            // JSON null elements print as "null" and are skipped. For example,
                            // [{...}, null] yields self plus one friend.
                            jsonArray[index].toString().takeIf { it != "null" }
                                ?.apply { toList.add(gson.fromJson(jsonArray.getString(index), UserBean::class.java)) }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                userDataModel.value = toList
            },
            {
                // On a network error the list falls back to the self entry alone.
                userDataModel.value = arrayListOf(myselfUserBean)
                eLog(this, it, "好友信息")
            })
    }

    fun resetData() {
        userDataModel.value = arrayListOf(myselfUserBean)
    }

    fun requestModifyRemarks(
        userId: Int,
        friendId: Int,
        newRemarks: String,
        successAction: () -> Unit,
        failAction: (reason: String) -> Unit
    ) {
        reRemarks?.cancel()
        reRemarks = LocationNetworkUtil.sendPostSecret("http://api.example/weilaixing/first/updateMark",
            mapOf("user_id" to userId, "fred_id" to friendId, "remark" to newRemarks),
            {
                iLog(this, it, "修改备注")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    // Only code 200 counts as success; any other code forwards the server's msg
                    // unchanged.
                    if (code == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    eLog(this, e.stackTraceToString())
                    failAction("修改备注失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("修改备注失败")
                eLog(this, it, "修改备注")
            }
        )
    }

    fun requestDeleteFriends(
        userId: Int,
        friendId: Int,
        successAction: () -> Unit,
        failAction: (reason: String) -> Unit
    ) {
        delete?.cancel()
        delete = LocationNetworkUtil.sendPostSecret("http://api.example/weilaixing/first/deleFriend",
            mapOf("user_id" to userId, "dele_id" to friendId),
            {
                iLog(this, it, "删除好友")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("删除好友失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("删除好友失败")
                eLog(this, it, "删除好友")
            }
        )
    }

    fun requestNotSeeFriends(
        userId: Int,
        friend: UserBean,
        successAction: () -> Unit,
        failAction: (reason: String) -> Unit
    ) {
        notSee?.cancel()
        // The current permission is read before sending, so the request and the later local update
        // use the same toggled value. For example, true is sent as permissionToInt(false), and the
        // bean is set to false only after a 200 reply.
        val oldHaveFriendPermission = friend.friendHavePermission()
        notSee = LocationNetworkUtil.sendPostSecret("http://api.example/position/first/alterPermit",
            mapOf("user_id" to userId, "fred_id" to friend.user_id, "permit" to friend.permissionToInt(!oldHaveFriendPermission)),
            {
                iLog(this, it, "不看他")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        // The bean changes only after the server confirms, so a failed call leaves
                        // the local state as it was.
                        friend.setFriendPermission(!oldHaveFriendPermission)
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("设置\"不看他\"失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("设置\"不看他\"失败")
                eLog(this, it, "不看他")
            })
    }

    fun requestAddFriends(
        userId: Int,
        phoneNumber: String,
        successAction: () -> Unit,
        failAction: (reason: String) -> Unit
    ) {
        addFriend?.cancel()
        addFriend = LocationNetworkUtil.sendPostSecret("http://api.example/position/notice/sendInvite",
            mapOf("user_id" to userId, "fred_phone" to phoneNumber),
            {
                iLog(this, it, "添加好友请求")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        successAction()
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("发送好友请求失败")
                    e.printStackTrace()
                }
            },
            {
                failAction("发送好友请求失败")
                eLog(this, it, "添加好友请求")
            }
        )
    }

    fun requestNewMsg(
        userId: Int,
        successAction: (MessageBean) -> Unit,
        failAction: (failMsg: String) -> Unit
    ) {
        newMsg?.cancel()
        newMsg = LocationNetworkUtil.sendPostSecret("http://api.example/weilaixing/notice/needDeal",
            mapOf("user_id" to userId),
            {
                iLog(this, it, "最后一条未处理的好友消息")
                try {
                    val jsonObject = JSONObject(it)
                    val msg = jsonObject.getString("msg")
                    val code = jsonObject.getInt("code")
                    if (code == 200) {
                        // A missing or non-object data field throws and is reported through the
                        // catch below.
                        val data = jsonObject.getJSONObject("data")
                        val messageBean = Gson().fromJson<MessageBean>(data.toString(), MessageBean::class.java)
                        successAction(messageBean)
                    } else {
                        failAction(msg)
                    }
                } catch (e: Exception) {
                    failAction("最后一条未处理的好友消息")
                    e.printStackTrace()
                }
            },
            {
                failAction("获取失败")
                eLog(this, it, "最后一条未处理的好友消息")
            }
        )
    }

    fun pullNewMsg(
        userId: Int,
        call: (needUpdate: Boolean, bean: MessageBean?) -> Unit
    ) {
        // The fail callback reports no update with a null bean, so callers cannot tell a server
        // error from a network error.
        requestNewMsg(userId, {
            // Messages not newer than the last ignored one need no update
            val ignoredTime = SPUtil.getInstance().getLong(IGNORE_MSG_KEY, 0L)
            // For example, with a stored time of 1000, a message at 1000 gives false and one at
            // 1001 gives true. Before anything is stored, the default of 0 means any positive
            // timestamp counts as new.
            if (ignoredTime >= it.lastUpdateTime) {
                call(false, it)
            } else {
                call(true, it)
            }
        }, {
            call(false, null)
        })
    }

    fun putIgnoreMsg(msg: MessageBean) {
        // Marks this message and any message with an equal or older timestamp as seen for later
        // pullNewMsg checks.
        SPUtil.getInstance().putLong(IGNORE_MSG_KEY, msg.lastUpdateTime)
    }

    override fun onCleared() {
        // Cancels every outstanding request so that none of their callbacks runs for a cleared
        // ViewModel.
        super.onCleared()
        friendRequest?.cancel()
        reRemarks?.cancel()
        delete?.cancel()
        notSee?.cancel()
        addFriend?.cancel()
        newMsg?.cancel()
    }
}
