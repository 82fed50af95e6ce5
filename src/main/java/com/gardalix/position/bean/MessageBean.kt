/*
 * Holds one message record (a friend request, a help request or another type) and turns its type
 * and status into the text and labels shown for it. Each wording choice compares sendout_user_id
 * with the logged-in user from UserInfo2, so the same record reads differently to its sender and
 * to its receiver. Only status can change, through agree and reject, and textContent, statusResult
 * and isAgree all read it.
 */
package com.gardalix.position.bean

import com.renlalio.baselibrary.bean.UserInfo2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MessageBean {
    companion object {
        /**
         * One formatter is created on first use and shared by every instance, using the same
         * pattern as update_time.
         */
        private val simpleDateFormat by lazy {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        }
    }

    //消息ID
    val id = 0

    //消息接收方用户ID
    val receive_user_id = 0

    //消息发送方用户ID
    val sendout_user_id = 0

    //状态。0:默认（未处理），1:去处理（待处理），2:处理完（已处理-同意），3:处理完（已处理-拒绝），

    var status = 0

    //消息类型。0：默认（未处理），1：好友申请，2：求助消息等
    val type = 0

    var receive_phone = ""
    var sendout_phone = ""

    val content = ""

    val create_time = ""
    val update_time = ""

    /**
     * Epoch milliseconds of update_time; an empty or malformed string makes parse throw, so the
     * result falls back to 0.
     */
    val lastUpdateTime: Long get() {
        return try {
            simpleDateFormat.parse(
                update_time
            )?.time ?: 0
        } catch (e: Exception) {
            0
        }
    }

    /**
     * With no logged-in user the left side is null, so the result is false and the receiver
     * wording is used.
     */
    fun isMySelfSend(): Boolean {
        return UserInfo2.getUserInfo()?.user_id == sendout_user_id
    }

    /**
     * For type 1, status 0 or any unknown status gives an empty string; e.g. type 1, status 2,
     * sent by me gives the accepted text naming receive_phone. Types 3 and 4 show content
     * unchanged.
     */
    val textContent: String get() {
        return when (type) {
            1 -> {
                when (status) {
                    1 -> {
                        if (isMySelfSend()) "已成功向用户 $receive_phone 发送好友请求，请等待对方同意"
                        else "用户 $sendout_phone 希望添加你为好友，同意之后你的位置信息将被共享给对方。"
                    }
                    2 -> {
                        if (isMySelfSend()) "用户 $receive_phone 已同意您的好友请求"
                        else "您已同意用户 $sendout_phone 的添加好友请求。"
                    }
                    3 -> {
                        if (isMySelfSend()) "用户 $receive_phone 已拒绝了您的好友请求"
                        else "您已拒绝了用户 $sendout_phone 的添加好友请求。"
                    }
                    else -> ""
                }
            }
            2 -> {
                if (isMySelfSend()) "你已向紧急联系人发出了求助请求。"
                else "好友 $sendout_phone 需要紧急协助,请尽快联系TA!"
            }
            3 -> {
                content
            }
            4 -> {
                content
            }
            else -> ""
        }
    }

    /**
     * Only type 2, the help message, counts as urgent.
     */
    fun isUrgent() = type == 2

    /**
     * Returns null for status 0 or any unknown value, so there is no label to show.
     */
    val statusResult: String? get() {
        return when (status) {
            1 -> "待处理"
            2 -> "已同意"
            3 -> "已拒绝"
            else -> null
        }
    }

    /**
     * agree and reject only change the in-memory status.
     */
    val isAgree get() = status == 2
    fun agree() {
        status = 2
    }

    fun reject() {
        status = 3
    }
}
