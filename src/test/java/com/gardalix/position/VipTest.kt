/*
 * Robolectric tests of buying VIP: the member list and its prices, the Alipay, WeChat-app and
 * counter-page routes, the one-time trial, the discount and pay-tip dialogs on leaving, and the
 * lifetime-VIP check. Each test uses its own phone number, so users and orders that one test
 * leaves on the server are not found by another. Payment outside the app is played from the test
 * side with server.paying or server.markPaid, and the WeChat route is picked with server.payType.
 */
package com.gardalix.position

import android.content.Intent
import android.widget.TextView
import android.widget.ViewAnimator
import androidx.recyclerview.widget.RecyclerView
import com.gardalix.position.activity.OpenMemberActivity
import com.gardalix.position.activity.UrgentActivity
import com.gardalix.position.model.LakalaPay
import com.gardalix.position.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.SPUtil
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VipTest : Host() {
    /**
     * Clears the two server switches that single tests set, so the next test gets pay_type from
     * payment.json again and has no phone whose orders are paid the moment they are made.
     */
    @After
    fun payTypeFromTheDataFile() {
        server.payType = null
        server.paying = null
    }

    private fun rows(): RecyclerView = current.findViewById(R.id.vipListView)

    /**
     * i counts the RecyclerView's attached child views, not adapter positions, so a row that is
     * not laid out makes getChildAt return null and the call throw.
     */
    private fun row(i: Int, id: Int) = rows().getChildAt(i).findViewById<TextView>(id).text.toString()

    /** Logs a new user in with the config loaded and opens the VIP page. */
    private fun vipPage(phone: String): OpenMemberActivity {
        loginAs(phone)
        config()
        return open(OpenMemberActivity::class.java)
    }

    @Test
    fun theVipPageListsTheItemsWithAlipayChosenAndThePulsingButton() {
        val page = vipPage("13500000001")
        assertEquals(4, rows().adapter!!.itemCount)
        assertEquals(listOf("终身", "12个月"), (0 until 2).map { row(it, R.id.vipType) })
        assertEquals("￥78.0/终身", row(0, R.id.totalRMB))
        assertEquals("￥0.19/天", row(1, R.id.dayRMB))
        assertTrue(rows().getChildAt(0).isSelected)
        rows().getChildAt(2).performClick()
        settle()
        assertTrue(rows().getChildAt(2).isSelected)
        assertFalse(rows().getChildAt(0).isSelected)
        val alipay = page.findViewById<TextView>(R.id.alipay)
        assertTrue(alipay.isSelected)
        assertNotNull(alipay.animation)
        // The consent box is only for the _oppo channel.
        assertFalse(page.findViewById<android.view.View>(R.id.payAgreement).isShown)
        val banner = page.findViewById<ViewAnimator>(R.id.viewAnimator)
        val shown = banner.displayedChild
        settle(1600)
        assertNotEquals(shown, banner.displayedChild)
        val agreement = page.findViewById<TextView>(R.id.agreementText)
        (agreement.text as android.text.Spanned).getSpans(0, agreement.text.length, android.text.style.ClickableSpan::class.java)[0].onClick(agreement)
        settle()
        assertTrue(current is WebViewActivity)
    }

    @Test
    fun withoutTheListTheDefaultItemStays() {
        loginAs("13500000002")
        // Nothing is expected to accept connections on port 1 of the loopback address, so the
        // page's requests fail and it must keep its single default row with no dialog; the finally
        // block restores the address even when the wait fails, since later tests read the same
        // property.
        System.setProperty("server.url", "http://127.0.0.1:1")
        try {
            open(OpenMemberActivity::class.java)
            waitUntil { rows().childCount == 1 && dialog == null }
        } finally {
            System.setProperty("server.url", server.url())
        }
        assertEquals(1, rows().childCount)
        assertEquals("￥78.0/终身", row(0, R.id.totalRMB))
        assertNull(dialog)
    }

    @Test
    fun anUnpaidAlipayOrderEndsInTheFailureToast() {
        vipPage("13500000003")
        tap("支付宝支付")
        waitUntil { toast != "未安装支付宝" }
        // The order reached the server, which makes new orders unpaid unless a test pays them, so
        // the user must still be non-VIP.
        assertTrue(server.calls().contains("aliPaymentAndroid"))
        assertNotNull(toast)
        assertFalse(UserInfo2.isVip())
        assertNull(dialog)
    }

    @Test
    fun anAlipayOrderThatIsPaidMakesTheUserVipAndOpensTheFeature() {
        vipPage("13500000004")
        // With paying set to this phone, the server pays each new order for it as soon as the
        // order is made, so the item's VIP time is added before the app hears back from Alipay.
        server.paying = "13500000004"
        tap("支付宝支付")
        // The served SDK can't reach the Alipay app here, so it answers unpaid; the user is
        // refreshed after every Alipay payment all the same.
        waitUntil { UserInfo2.isVip() }
        assertTrue(UserInfo2.userInfo!!.isPermanentVip())
        var opened = false
        home().vipFun { opened = true }
        assertTrue(opened)
    }

    @Test
    fun withoutAWechatRouteTheButtonHidesAndAlipayIsChosen() {
        // pay_type 1 means no WeChat route, so the WeChat button must be hidden.
        server.payType = 1
        val page = vipPage("13500000005")
        assertFalse(page.findViewById<TextView>(R.id.wechat).isShown)
        assertTrue(page.findViewById<TextView>(R.id.alipay).isSelected)
    }

    @Test
    fun theWechatAppsAnswerShowsTheSuccessOrTheCodesToast() {
        // pay_type 3 is the WeChat-app route: the order goes to weixinPaymentAndroid, whose
        // app_response carries the appid checked below.
        server.payType = 3
        vipPage("13500000006")
        tap("微信支付")
        assertTrue(server.calls().contains("weixinPaymentAndroid"))
        assertEquals("wxstandin", WXPayEntryActivity.appid)
        // WeChat hands its answer to the entry activity.
        open(WXPayEntryActivity::class.java).onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        settle(200)
        assertEquals("取消支付", toast)
        assertTrue(current is OpenMemberActivity)
        assertNull(dialog)
        // The order is paid on the server before WeChat's OK answer, since only paid orders give
        // VIP time there.
        server.markPaid("13500000006")
        open(WXPayEntryActivity::class.java).onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        settle(200)
        assertTrue(current is OpenMemberActivity)
        assertNotNull(find("支付成功"))
        assertTrue(UserInfo2.isVip())
    }

    @Test
    fun theCounterPageIsOpenedAndThePaymentFoundOnReturn() {
        // pay_type 2 is the counter-page route: kaweixinPayment answers with a counter_url on this
        // server, which the app opens with ACTION_VIEW.
        server.payType = 2
        vipPage("13500000007")
        tap("微信支付")
        val counter = intents.last()
        assertEquals(Intent.ACTION_VIEW, counter.action)
        assertTrue(counter.dataString!!.startsWith(server.url() + "/counter?order="))
        // A refused order opens nothing.
        LakalaPay(current as OpenMemberActivity, UserInfo2.userInfo!!).startWxPay(PayBean2("无效", 1f, "", "", "", 1)) { false }
        settle(200)
        // The server refuses an order number that has fewer than six parts when split on
        // underscores, and 无效 has no underscores, so the last intent is still the first counter
        // page.
        assertEquals(counter, intents.last())
        // Back unpaid: the VIP state is asked for and nothing shows.
        away()
        settle(5_500)
        assertNull(dialog)
        // A second tap makes a new order; markPaid pays this phone's newest unpaid order, so it
        // pays this one and not the earlier counter order, and the next return finds VIP time and
        // the success dialog.
        tap("微信支付")
        server.markPaid("13500000007")
        away()
        waitUntil { dialog != null }
        assertNotNull(find("支付成功"))
        assertTrue(UserInfo2.isVip())
    }

    @Test
    fun theTrialIsGivenOnceAndEnds() {
        val page = vipPage("13500000008")
        tap("试用")
        assertEquals("恭喜您，成功试用2分钟", toast)
        assertTrue(page.isFinishing)
        assertTrue(UserInfo2.isVip())
        open(OpenMemberActivity::class.java)
        tap("试用")
        assertEquals("每个用户只能申请试用一次", toast)
        // A one-second trial, as the config may give, ends.
        PagerEnum.freetrial_page.putAdConfig("{\"native_screen\":{\"status\":true,\"times\":1}}")
        loginAs("13500000013")
        tap("试用")
        assertTrue(UserInfo2.isVip())
        Thread.sleep(1_100)
        assertFalse(UserInfo2.isVip())
    }

    @Test
    fun leavingOffersTheDiscountOnceThenThePayTipOrTheExitDialog() {
        var page = vipPage("13500000009")
        page.finish()
        settle()
        // The countdown is read as mm:ss right after the dialog shows, so it must still be 03:00
        // or a few seconds less; the pattern accepts 03:00 and 02:50 to 02:59.
        val left = dialog!!.findViewById<TextView>(R.id.discountMinute).text.toString() + ":" + dialog!!.findViewById<TextView>(R.id.discountSecond).text
        assertTrue(left, left.matches(Regex("03:00|02:5\\d")))
        tap("关闭")
        assertTrue(page.isFinishing)
        // While the discount runs the price is 95%.
        page = open(OpenMemberActivity::class.java)
        // The discounted lifetime price: 95% of 78.0 is 74.1.
        assertEquals("￥74.1/终身", row(0, R.id.totalRMB))
        // Three minutes later (the discount runs on the wall clock).
        SPUtil.getInstance().putLong("discount_s_t_k", System.currentTimeMillis() - 181_000)
        current.finish()
        settle()
        assertNotNull(find("您即将定位到好友位置"))
        tap("继续定位")
        page.finish()
        settle()
        assertTrue(page.isFinishing)
        // With the alert switch off the exit dialog asks instead.
        PagerEnum.alert_page.putAdConfig("{\"native_screen\":{\"status\":false,\"times\":600}}")
        page = open(OpenMemberActivity::class.java)
        page.finish()
        settle()
        tap("残忍离开")
        assertTrue(page.isFinishing)
    }

    @Test
    fun aNonVipMeetsThePayTipAtAPaidFeatureAndItLeadsToTheVipPage() {
        loginAs("13500000010")
        config()
        open(UrgentActivity::class.java)
        tap("添加紧急联系人")
        assertNotNull(find("即将帮您定位到ta的位置"))
        tap("去解锁")
        assertTrue(current is OpenMemberActivity)
    }

    @Test
    fun comingBackAfterTheConfiguredTimeShowsThePayTip() {
        config()
        // With this config one second away is long enough.
        PagerEnum.alert_page.putAdConfig("{\"native_screen\":{\"status\":true,\"times\":1}}")
        home()
        loginAs("13500000011")
        tap("取消")
        away()
        // Coming straight back stays under the configured one second, so no tip shows; the next
        // away lasts 1.1 s and passes it.
        assertNull(dialog)
        away(1_100)
        assertNotNull(find("原来ta都去过这些地方"))
        tap("立即查看")
        assertTrue(current is OpenMemberActivity)
    }

    @Test
    fun aLifetimeVipIsToldSoInsteadOfTheVipPage() {
        loginAs("13500000012")
        config()
        val page = open(OpenMemberActivity::class.java)
        tap("支付宝支付")
        server.markPaid("13500000012")
        // The lifetime order is paid on the server, and visitorLogin is then called so that
        // UserInfo2 holds the new VIP state before openVip is asked.
        UserInfo2.visitorLogin()
        settle(200)
        assertTrue(page.openVip())
        assertEquals("您已经是永久会员", toast)
    }
}
