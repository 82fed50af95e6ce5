// Stand-in for the carrier one-click sign-in SDK: no carrier network is reachable here, so it
// always reports itself unavailable and gives no token.
package com.mobile.auth.gatewayauth

import android.content.Context

interface TokenResultListener {
    fun onTokenSuccess(token: String)
    fun onTokenFailed(reason: String)
}

class PhoneNumberAuthHelper private constructor(private val listener: TokenResultListener) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener) = PhoneNumberAuthHelper(listener)
    }

    fun getLoginToken(context: Context, timeout: Int) {
        listener.onTokenFailed("一键登录不可用")
    }
}
