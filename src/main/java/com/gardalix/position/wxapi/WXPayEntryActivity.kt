/*
 * Receives WeChat payment results through the open SDK and publishes them. The activity passes its
 * launch intent, and any later intent from onNewIntent, to IWXAPI.handleIntent with itself as
 * handler, so the SDK calls back onReq or onResp. onResp logs the reply and records one statistic
 * per outcome. It sets the shared wechatPayResult only on success, then calls
 * UserInfo2.visitorLogin and finishes.
 */
package com.gardalix.position.wxapi

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {


    companion object {
        /**
         * Starts false. This class only ever sets it to true, so observers see a change only when
         * a payment succeeds.
         */
        val wechatPayResult = MutableLiveData(false)

        /**
         * Read once when the lazy api is first built, so it must hold its value before onCreate
         * runs.
         */
        var appid = "YOUR_WECHAT_APP_ID"
    }

    // 通过WXAPIFactory工厂，获取IWXAPI的实例
    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(this, appid)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        api.handleIntent(intent, this)

        iLog("微信支付处理")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls see it, not the first launch intent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }


    /**
     * Requests from the SDK are only logged.
     */
    override fun onReq(baseReq: BaseReq?) {
        iLog(baseReq?.openId ?: "", "微信支付")
    }

    override fun onResp(baseResp: BaseResp?) {

        iLog(baseResp?.errStr ?: "", "微信支付")
        iLog("错误码：${baseResp?.errCode}", "微信支付")

        when (baseResp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // Cancel and error outcomes leave wechatPayResult at whatever value it holds.
                wechatPayResult.value = true

                clickStatistics("30007_paysuccess")
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> {

                clickStatistics("30008_paycancel")

                iLog("用户取消", "微信支付")

                toast("取消支付")
            }
            // Errors show no toast; only a cancel tells the user.
            BaseResp.ErrCode.ERR_COMM -> {

                clickStatistics("30009_payerror")

                iLog(
                    "可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。",
                    "微信支付"
                )
            }
            else -> {

                clickStatistics("30009_payerror")

                iLog("未知原因", "微信支付")
            }
        }

        // Runs for every outcome, including a null response, before the activity closes.
        UserInfo2.visitorLogin()
        finish()
    }


}
