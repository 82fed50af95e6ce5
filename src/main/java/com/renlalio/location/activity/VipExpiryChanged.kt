/*
 * Calls visitorLogin, then reports whether the given user's VIP expiry differs from the current
 * user's expiry and isVip holds.
 */
package com.renlalio.location.activity

import com.renlalio.baselibrary.bean.UserInfo2

object VipExpiryChanged:(UserInfo2) -> Boolean{
    override fun invoke(it: UserInfo2): Boolean {
        UserInfo2.visitorLogin()
        return it.user_vipExpire != UserInfo2.userInfo?.user_vipExpire && UserInfo2.isVip()
    }
}
