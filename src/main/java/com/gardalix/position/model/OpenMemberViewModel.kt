/*
 * Drives the purchase of a membership: it loads the plan list, builds a payment order from a
 * chosen plan and pays it through Alipay or WeChat. Pay requests go through startPay, which builds
 * the order in getPayBean and hands it to payByWxOrAli. That method posts the order to a backend,
 * reads the reply and either runs the Alipay SDK on a worker thread or sends a WeChat PayReq. A
 * companion object keeps the WeChat pay type in LiveData. It seeds that value from SPUtil and
 * updates it from the server in getWePaySwitch.
 */
package com.gardalix.position.model

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.PayTask
import com.gardalix.position.activity.OpenMemberActivity
import com.gardalix.position.wxapi.WXPayEntryActivity
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import kotlin.concurrent.thread
import org.json.JSONObject

class OpenMemberViewModel : ViewModel() {
    /**
     * Builds the order and starts payment in one call; successAction and failAction are passed
     * through unchanged to payByWxOrAli.
     */
    fun startPay(
        context: Activity,
        vipItem: OpenMemberActivity.VipList,
        payType: OpenMemberActivity.PayType,
        isBdAdPack: Boolean,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        payByWxOrAli(
            getPayBean(context,vipItem, payType,isBdAdPack),
            payType, context,
            successAction,
            failAction
        )
    }
    fun getPayBean(
        context: Context,
        vipItem: OpenMemberActivity.VipList,
        payType: OpenMemberActivity.PayType,
        isBdAdPack: Boolean
    ): PayBean2 {
        val userInfo = UserInfo2.getUserInfo()
        // The order id joins plan name, level, user id, channel without its leading underscore,
        // pay type, the last four digits of the epoch seconds and a trailing 5. For example,
        // seconds ending 5678 give "…_5678_5". A null user gives the text "null" in that slot.
        val orderId = (vipItem.name + "_" + vipItem.level + "_" + userInfo?.user_id + "_"
                + BaseConstant.channel.removePrefix("_") + "_" + payType.type + "_"
                + "${(System.currentTimeMillis() / 1000).toString().takeLast(4)}_5")

        // The 5-unit discount applies only when all three conditions hold. For example, a 19.9
        // plan paid by Alipay in the ad pack costs 14.9. A plan at exactly 5 keeps its price
        // because the test is strictly greater.
        val price = if (isBdAdPack && payType == OpenMemberActivity.PayType.ali && vipItem.now_price> 5F){
            vipItem.now_price - 5
        }else{
            vipItem.now_price
        }

        // The app name comes from BaseConstant.context's application label but is loaded with the
        // passed context's package manager.
        return PayBean2(
            orderId,
            price,
            vipItem.describe,
            context.packageName,
            BaseConstant.context.applicationInfo.loadLabel(context.packageManager).toString(),
            1,
        )
    }

    /**
     * Sends the order to the backend endpoint for the pay type, then runs the matching client SDK
     * on the reply.
     */
    private fun payByWxOrAli(
        bean: PayBean2,
        type: OpenMemberActivity.PayType,
        context: Activity,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        val url = when (type) {
            OpenMemberActivity.PayType.ali -> {
                "http://api.example/usercenter/payment/aliPaymentAndroid"
            }
            OpenMemberActivity.PayType.wx -> {
                "http://api.example/usercenter/payment/weixinPaymentAndroid"
            }
        }

        iLog(this, "url:$url", "支付请求")
        iLog(this, "参数:$bean", "支付请求")
        BaseConstant.let {
            // The order is sent as a map from PayBean2.toMap(). The success lambda parses the
            // reply, and the error lambda only logs, so neither callback fires on a network
            // failure.
            LocationNetworkUtil.sendPostSecret(url, bean.toMap(), { s ->
                iLog(this, s, "支付后台返回")
                when (type) {
                    OpenMemberActivity.PayType.ali -> {
                        try {
                            // The Alipay order string must sit at data.str. A missing key or bad
                            // JSON throws, which leads to failAction("支付失败").
                            val jsonObject = JSONObject(s)
                            val str = jsonObject.getJSONObject("data").getString("str")
                            // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new
                            // thread rather than the caller's.
                            thread {
                                // 开始异步支付
                                val pay = PayTask(context).payV2(
                                    str,
                                    true
                                )
                                // 支付结束后游客登录
                                UserInfo2.visitorLogin()
                                iLog(this, pay.toString(), "支付宝返回")
                                // The result map is read after posting through mainHandler, so
                                // successAction and failAction run from that handler and not from
                                // the worker thread.
                                BaseConstant.mainHandler.post {// map 里返回成功的状态码是 9000
                                    val msg = pay["memo"] as? String
                                    // Each result code maps to a fallback message, and codes 4000,
                                    // 6001 and 9000 also record a statistics event. Code 9000
                                    // calls successAction and returns, so it never reaches
                                    // failAction.
                                    val statusMsg = when (pay["resultStatus"] as? String) {
                                        "4000" -> {
                                            clickStatistics("30009_payerror")
                                            "订单支付失败"
                                        }
                                        "5000" -> {
                                            "重复请求"
                                        }
                                        "6001" -> {
                                            clickStatistics("30008_paycancel")
                                            "中途取消"
                                        }
                                        "6004" -> {
                                            "支付结果未知"
                                        }
                                        "9000" -> {
                                            clickStatistics("30007_paysuccess")
                                            successAction()
                                            return@post
                                        }
                                        "8000" -> {
                                            "正在处理中"
                                        }
                                        else -> {
                                            "未知"
                                        }
                                    }
                                    // The memo from Alipay takes priority, and the code-based text
                                    // is used only when the memo is null or empty.
                                    if (msg.isNullOrEmpty()) {
                                        failAction(statusMsg)
                                    } else {
                                        failAction(msg)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            eLog(this, e.stackTraceToString())
                            failAction("支付失败")
                        }
                    }
                    OpenMemberActivity.PayType.wx -> {
                        try {
                            // The WeChat reply must have responseData.app_response. Any missing
                            // field throws and goes to the catch below.
                            val jsonObject = JSONObject(s).getJSONObject("responseData")
                            // The value is discarded, but the call still throws if notify_url is
                            // absent, which stops the payment.
                            jsonObject.getString("notify_url")
                            val appResponse = jsonObject.getJSONObject("app_response")
                            val appid = appResponse.getString("appid")
                            // 实例化支付类
                            val wxApi = WXAPIFactory.createWXAPI(context, appid, false)
                            // Stores the appid in a static field on WXPayEntryActivity so that
                            // class can reach it later.
                            WXPayEntryActivity.appid = appid
                            wxApi.registerApp(context.packageName)
                            // 拼凑请求参数，发起支付
                            val request = PayReq()

                            request.appId = appid
                            request.partnerId = appResponse.getString("partnerid")
                            request.prepayId = appResponse.getString("prepayid")
                            request.nonceStr = appResponse.getString("noncestr")
                            request.timeStamp = appResponse.getString("timestamp")
                            request.packageValue = appResponse.getString("package")
                            request.sign = appResponse.getString("sign")
                            // On this path neither callback is called here once the request is
                            // sent.
                            wxApi.sendReq(request)
                        } catch (e: Exception) {
                            eLog(this, e.stackTraceToString())
                            failAction(
                                try {
                                    // The server's errorMsg is preferred. If the reply has no such
                                    // field or is not JSON, the generic server-error text is used
                                    // instead.
                                    JSONObject(s).getString("errorMsg")
                                } catch (e: Exception) {
                                    "服务器异常"
                                }
                            )
                        }
                    }
                }
            }, {
                iLog(this, it, "支付失败")
            })
        }
        // This check runs after the request has been sent. For Alipay, a missing app makes
        // getPackageInfo throw, which adds a failAction("未安装支付宝") call.
        when (type) {
            OpenMemberActivity.PayType.ali -> {
                try {
                    context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
                } catch (e: Exception) {
                    failAction("未安装支付宝")
                }
            }
            OpenMemberActivity.PayType.wx -> {
                try {
                    context.packageManager.getPackageInfo("com.tencent.mm", 0)
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Fetches the membership plans and passes them to successAction, or the raw response or error
     * text to failAction.
     */
    fun getList(
        isBdAdPack: Boolean,
        successAction: (list:List<OpenMemberActivity.VipList>) -> Unit,
        failAction: (String) -> Unit
    ) {
        // The ad pack asks for a project named from the channel, for example "gardalix_hw" when
        // the channel is "_hw". All other builds use a fixed project.
        val project = if (isBdAdPack) {
            "gardalix${BaseConstant.channel}"
        }else{
            "weilaichagang"
        }
        LocationNetworkUtil.sendPostSecret("http://api.example/weilaixing/charge/memberList", mapOf(
            "project" to project
        ), { response ->
            try {
                iLog(this, response,"会员列表")
                val gson = Gson()
                val data = JSONObject(response).getJSONArray("data")
                val list = mutableListOf<OpenMemberActivity.VipList>()
                for (i in 0 until data.length()) {
                    // Each array item is parsed by Gson as its own JSON string. One bad item sends
                    // the whole list to failAction.
                    val vipList = gson.fromJson(
                        data.getString(i),
                        OpenMemberActivity.VipList::class.java
                    )
                    list.add(vipList)
                }
                // asReversed returns a reversed view, so the UI gets the server's order back to
                // front.
                successAction(list.asReversed())
            } catch (e: Exception) {
                // On a parse failure the raw response text, not an error message, is what reaches
                // failAction.
                failAction(response)
                e.printStackTrace()
            }
        },{
            failAction(it)
        })
    }

    companion object {
        /**
         * Shared across all instances because it lives in the companion. It stays unset until a
         * cached or fetched code exists.
         */
        val weChatPayType: MutableLiveData<WeChatType> = MutableLiveData<WeChatType>()
        private const val WECHAT_TYPE_KEY = "wechat_type_k"

        init {
            // A stored value of -1 means nothing has been cached, so the LiveData is left unset.
            val weChat = SPUtil.getInstance().getInt(WECHAT_TYPE_KEY,-1)
            if (weChat != -1) {
                initWechatType(weChat)
            }
        }

        fun initWechatType(code:Int) {
            // Any code with no matching entry becomes not. For example, code 2 gives lakala and
            // code 7 gives not. LiveData.setValue must be called on the main thread.
            weChatPayType.value = WeChatType.values().find { it.code == code} ?: WeChatType.not
        }

        fun getWePaySwitch() {
            LocationNetworkUtil.sendPostSecret("http://api.example/usercenter/payment/PosiPayment", mapOf(
                "user_package" to BaseConstant.context.packageName,
                "version" to BaseConstant.versionName
            ), {
                try {
                    val json = JsonParser.parseString(it)
                    // Only a code of 200 updates the type. Missing fields or a non-object body
                    // throw and are logged as the same failure.
                    if (json.asJsonObject["code"].asInt == 200){
                        val payType = json.asJsonObject["data"].asJsonObject["pay_type"].asInt
                        initWechatType(payType)
                        // The raw code is cached so the companion init can restore the type on the
                        // next start.
                        SPUtil.getInstance().putInt(WECHAT_TYPE_KEY,payType)
                    }else{
                        iLog(this,"获取微信支付类型失败")
                    }
                } catch (e: Exception) {
                    iLog(this,"获取微信支付类型失败")
                    e.printStackTrace()
                }
            }, {
                iLog(this,"获取微信支付类型失败")
            })
        }
    }

    /**
     * Each constant carries the numeric code the server returns in pay_type, and initWechatType
     * matches on that code.
     */
    enum class WeChatType(val code:Int) {
        app(3),
        lakala(2),
        not(1),
    }
}
