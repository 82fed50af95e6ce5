/*
 * Receives WeChat SDK callbacks for a payment. handleIntent, called in both onCreate and
 * onNewIntent, hands each incoming intent to onReq or onResp on this activity. onResp logs the
 * error code and records a statistics event for the outcome, and on success sets the shared
 * wechatPayResult to true. For every outcome it then calls UserInfo2.visitorLogin and closes the
 * activity.
 */
package com.valrobex.androidposition.wxapi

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
         * Shared across the process. It starts false, and this class only ever sets it to true,
         * never back to false.
         */
        val wechatPayResult = MutableLiveData<Boolean>(false)
    }


    private val api: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(
            this,
            "YOUR_WECHAT_APP_ID"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api.handleIntent(intent, this)
        iLog(this@WXPayEntryActivity, "微信支付处理")


    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later calls to getIntent return the newest one.
        this.intent = intent
        api.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq?) {

        var openId = baseReq?.openId ?: ""

        iLog(this@WXPayEntryActivity,openId,"微信支付")

    }

    override fun onResp(baseResp: BaseResp?) {

        val errStr = baseResp?.errStr ?: ""
        iLog(this@WXPayEntryActivity, errStr, "微信支付")
        // A null response gives a null code, which falls through to the else branch below.
        val errCode = baseResp?.errCode
        iLog(this@WXPayEntryActivity, "错误码：${errCode}", "微信支付")

        when (errCode) {
            0 -> {
                wechatPayResult.value = true
                clickStatistics("30007_paysuccess")

            }
            -1 -> {
                clickStatistics("30009_payerror")
                iLog(this, "可能的原因：签名错误、未注册APPID、项目设置APPID不正确、注册的APPID与设置的不匹配、其他异常等。", "微信支付")
            }
            -2 -> {
                clickStatistics("30008_paycancel")
                iLog(this@WXPayEntryActivity, "用户取消", "微信支付")
                toast(this@WXPayEntryActivity,"取消支付")
            }
            else -> {
                clickStatistics("30009_payerror")
                iLog(this@WXPayEntryActivity, "未知原因", "微信支付")
            }
        }
        // Runs after every branch, including success, cancel and null responses, just before the
        // activity closes.
        UserInfo2.visitorLogin()
        finish()

    }
}
