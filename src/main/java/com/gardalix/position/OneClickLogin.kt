/*
 * Runs the carrier one-tap login. PhoneNumberAuthHelper is asked for a token, and on success the
 * token and the device OAID go to the activity-scoped LoginViewModel. A token failure or a failed
 * login both open PhoneLoginActivity instead. Click statistics mark the start, the shown token and
 * a successful login.
 */
package com.gardalix.position

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.gardalix.position.activity.PhoneLoginActivity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlinx.coroutines.launch

/**
 * 运营商一键登录：取到 token 就用它登录，取不到就转到短信验证码登录。
 */
class OneClickLogin(private val activity: ComponentActivity) {
    fun getLoginToken() {
        clickStatistics(BaseConstant.s10000_goto_login)
        PhoneNumberAuthHelper.getInstance(activity, object : TokenResultListener {
            override fun onTokenSuccess(token: String) {
                clickStatistics(BaseConstant.s10001_quick_loginview_alert)
                login(token)
            }

            // The reason is dropped, so any token failure simply falls back to SMS login.
            override fun onTokenFailed(reason: String) {
                activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
            }
        }).getLoginToken(activity, 5000)
    }

    private fun login(token: String) {
        // lifecycleScope ties the coroutine to the activity, so it is cancelled if the activity is
        // destroyed while getOaid is still pending.
        activity.lifecycleScope.launch {
            val oaid = activity.getOaid()
            ViewModelProvider(activity).get(LoginViewModel::class.java).oneClickLogin(token, oaid, {
                clickStatistics(BaseConstant.s10002_quick_login_success)
            }, {
                activity.toast(it)
                activity.startActivity(Intent(activity, PhoneLoginActivity::class.java))
            })
        }
    }
}
