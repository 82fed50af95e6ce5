/*
 * Gates features on the login and membership state held in UserInfo2, and looks up the device
 * OAID. toSeeFriendTrack runs inside vipFun, which sends a logged-out user to one-click login and
 * a non-member to OpenMemberActivity. openVip routes to the purchase screen in the same way.
 * getOaid keeps its result in a file-level variable, so later calls return at once.
 */
package com.gardalix.position

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import com.gardalix.position.activity.FriendTrackActivity
import com.gardalix.position.activity.OpenMemberActivity
import com.gardalix.position.activity.PhoneLoginActivity
import com.gardalix.position.bean.UserBean
import com.umeng.commonsdk.UMConfigure
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import lib.comment.AutoServiceManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

fun ComponentActivity.toSeeFriendTrack(userBean: UserBean) {
    vipFun {
        if (userBean.seePermission()) {
            startActivity(
                FriendTrackActivity.getIntent(
                    this,
                    FriendTrackActivity.FriendInfo(
                        userBean.user_id,
                        userBean.remark,
                        userBean.user_mobile,
                        userBean.address,
                        userBean.create_time
                    )
                )
            )
        } else {
            AlertDialog.Builder(this)
                .setMessage("抱歉，您没有权限查看对方的轨迹，请联系对方，允许您查看对方轨迹。")
                .setPositiveButton("确认") { _, _ -> }
                .show()
        }
    }
}

//已登录返回true，未登录则去登录并返回false
fun ComponentActivity.vipFun(action: () -> Unit): Boolean {
    if (UserInfo2.userInfo == null) {
        OneClickLogin(this).getLoginToken()
        return false
    }
    return if ((PagerEnum.freeuseSwitch || UserInfo2.isVip())) {
        action()
        true
    } else {
        startActivity(Intent(this, OpenMemberActivity::class.java))
        true
    }
}

/**
 * The JvmName annotations keep these wrappers from having the same JVM signature as the extension
 * functions they call, which compile to static methods taking the receiver as their first
 * parameter.
 */
@JvmName("vipFunFor")
fun vipFun(activity: ComponentActivity, action: () -> Unit) = activity.vipFun(action)

@JvmName("openVipFor")
fun openVip(activity: Activity) = activity.openVip()

fun Activity.openVip(): Boolean {
    val userInfo = UserInfo2.userInfo
    return if (userInfo == null) {
        if (this is ComponentActivity) {
            OneClickLogin(this).getLoginToken()
        } else {
            startActivity(Intent(this, PhoneLoginActivity::class.java))
        }
        false
    } else {
        if (userInfo.isPermanentVip()) {
            toast("您已经是永久会员")
        } else {
            startActivity(Intent(this, OpenMemberActivity::class.java))
        }
        true
    }
}

private var oaid: String? = null
@JvmName("getOaidFor")
suspend fun getOaid(context: Context) = context.getOaid()

/**
 * The lookup order is: the cached value; then, on the "_honor" channel, the AutoServiceManager
 * identification; then the UMConfigure callback. A null from one step falls through to the next.
 * The final fallback "unknown" is not cached, so a later call tries again.
 */
suspend fun Context.getOaid(): String {
    oaid?.let { return it }
    if (BaseConstant.channel == "_honor") {
        //先获取信通院的oaid
        oaid = AutoServiceManager.getXinTongIdentification()?.getOaid(this)
    }
    oaid?.let { return it }
    oaid = suspendCoroutine<String?> { cont ->
        //回调可能多次触发，只恢复一次
        var continuation: Continuation<String?>? = cont
        UMConfigure.getOaid(BaseConstant.context) {
            iLog("oaid:${it}")
            oaid = it
            continuation?.resume(it)
            continuation = null
        }
    }
    if (BaseConstant.channel == "_honor") {
        iLog("信通院oaid获取失败，使用友盟的:$oaid")
    }
    return oaid ?: "unknown"
}
