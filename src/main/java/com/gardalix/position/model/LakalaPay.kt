/*
 * Starts a payment by asking the server for a checkout page, opens that page in an external
 * viewer, and when the activity returns to the foreground polls a caller-supplied check for the
 * new membership. The object registers itself on the activity lifecycle at construction.
 * startWxPay sets a flag once the page is launched, and onStart consumes that flag. The check is
 * always called with the oldVipInfo given at construction. setPaySuccessCall must be set before
 * the user comes back, since the poll reads it only when a check succeeds.
 */
package com.gardalix.position.model

import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope

import com.google.gson.JsonParser
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.iLog

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LakalaPay<T>(
    val activity: ComponentActivity,
    val oldVipInfo: T
): LifecycleObserver {
    private var askVipOk: ((T) -> Boolean)? = null
    private var paySuccessCall: (() -> Unit)? = null
    private var job: Job? = null

    init {
        activity.lifecycle.addObserver(this)
    }

    private var isToWxPay = false

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        if (isToWxPay) {
            isToWxPay = false
            // Ten checks spaced 500 ms apart give the server about five seconds to record the
            // payment; they run on the lifecycle scope's main dispatcher, so askVipOk should not
            // block.
            var ask = 10
            job?.cancel()
            // Poll the VIP status a few times after returning from the payment page
            job = activity.lifecycleScope.launch {
                while (ask > 0) {
                    // A missing check counts as not yet paid.
                    val askOk = askVipOk?.invoke(oldVipInfo) ?: false
                    if (askOk) {
                        paySuccessCall?.invoke()
                        // cancel() takes effect at the following delay, so the success callback
                        // fires once per return.
                        cancel()
                    }
                    ask --
                    delay(500)
                }
            }
        }
    }

    fun setPaySuccessCall(action: () -> Unit) {
        paySuccessCall = action
    }

    fun startWxPay(bean: PayBean2, askVipOk: (T) -> Boolean) {
        this.askVipOk = askVipOk
        iLog("拉卡拉支付")
        LocationNetworkUtil.sendPostSecret(
            url = "https://api.example/usercenter/payment/kaweixinPayment",
            params = bean.toMap(),
            successAction = {
                iLog(it, "支付后台返回")
                // A refusal without an order's data is logged as a failed payment.
                val jsonObject = runCatching { JsonParser.parseString(it).asJsonObject.getAsJsonObject("data") }.getOrNull()
                    ?: return@sendPostSecret iLog(it, "支付失败")
                val url = jsonObject.get("counter_url").asString
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                isToWxPay = true
            },
            errorAction = {
                iLog(it, "支付失败")
            }
        )
    }
}
