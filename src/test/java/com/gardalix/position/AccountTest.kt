/*
 * Robolectric tests of the account flows, driven through the screens with helpers inherited from
 * Host. They cover getting an SMS code, logging in, the agreement links, every login entry,
 * logging out, writing off the account and posting the push token. Outcomes are checked through
 * the latest toast, UserInfo2 and the server's records of codes and users.
 */
package com.gardalix.position

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.EditText
import android.widget.TextView
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.activity.PhoneLoginActivity
import com.gardalix.position.activity.SettingActivity
import com.gardalix.position.model.HomeActivityViewModel
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.PushHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest : Host() {
    private fun field(id: Int) = current.findViewById<EditText>(id)

    @Test
    fun asksForACodeOnlyForElevenCharactersAndCountsDownAfterItIsSent() {
        open(PhoneLoginActivity::class.java)
        val button = current.findViewById<TextView>(R.id.getVerifyCode)
        // Seven digits fail the local length check before any request is sent.
        type(R.id.inputPhoneNumber, "1380000")
        tap("获取验证码")
        assertEquals("请输入11位的手机号", toast)
        // The stand-in server refuses a number that doesn't start with 1; the button comes back.
        type(R.id.inputPhoneNumber, "23800000002")
        tap("获取验证码")
        assertTrue(button.isEnabled)
        assertEquals("验证码发送失败，手机号格式不正确", toast)
        type(R.id.inputPhoneNumber, "13800000002")
        tap("获取验证码")
        settle(200)
        assertFalse(button.isEnabled)
        assertTrue(button.text.toString().endsWith("s后重新获取"))
        assertNotNull(server.code("13800000002"))
    }

    @Test
    fun logsInWithTheRightCodeAfterTheChecksInTheirOrder() {
        open(PhoneLoginActivity::class.java)
        // The checks run in this order: agreement, number length, blank code, then the code
        // itself.
        tap("登录")
        assertEquals("请先同意用户协议", toast)
        current.findViewById<android.view.View>(R.id.protocol).performClick()
        type(R.id.inputPhoneNumber, "1380000")
        tap("登录")
        assertEquals("请输入11位的手机号", toast)
        type(R.id.inputPhoneNumber, "13800000003")
        // Two spaces count as no code, so the blank check sees trimmed input.
        type(R.id.inputVerifyCode, "  ")
        tap("登录")
        assertEquals("请输入验证码", toast)
        tap("获取验证码")
        settle(200)
        val code = server.code("13800000003")!!
        // Picks a code that cannot equal the real one: 0001 when the real code is 0000, else 0000.
        type(R.id.inputVerifyCode, if (code == "0000") "0001" else "0000")
        tap("登录")
        settle(300)
        assertEquals("验证码错误", toast)
        assertNull(UserInfo2.userInfo)
        // Kept before the successful login, since current may move to another screen afterwards.
        val login = current
        type(R.id.inputVerifyCode, code)
        tap("登录")
        settle(300)
        assertEquals("13800000003", UserInfo2.userInfo?.user_mobile)
        assertTrue(login.isFinishing)
        // The OAID that getOaid gives went with the login.
        assertEquals("unknown", server.user("13800000003").oaid)
    }

    @Test
    fun theLoginAgreementLinksOpenTheirPages() {
        open(PhoneLoginActivity::class.java)
        val text = current.findViewById<TextView>(R.id.agreement).text as Spanned
        // Each span is clicked in turn, its page title read and the page closed. The list
        // therefore also checks the order and that there are exactly two links.
        val titles = text.getSpans(0, text.length, ClickableSpan::class.java).map {
            it.onClick(current.findViewById(R.id.agreement))
            settle()
            current.findViewById<TextView>(com.renlalio.baselibrary.R.id.webTitle).text.toString()
                .also { close() }
        }
        assertEquals(listOf("用户服务协议", "隐私政策"), titles)
    }

    @Test
    fun everyLoginEntryLeadsToTheLoginScreen() {
        // With no user, vipFun must return false without running its block; error would fail the
        // test if it ran.
        val home = open(HomeActivity::class.java)
        // The VIP gate.
        assertFalse(home.vipFun { error("no user, no feature") })
        settle()
        assertTrue(current is PhoneLoginActivity)
        close()
        // The login tip dialog.
        HomeActivityViewModel(home).showLoginDialog()
        tap("去登录")
        assertTrue(current is PhoneLoginActivity)
        close()
        // The profile tab's login row.
        tap("我的")
        tap("点击登录")
        assertTrue(current is PhoneLoginActivity)
    }

    @Test
    fun logsOutFromTheSettingsAndFromTheProfileTab() {
        open(SettingActivity::class.java)
        // Logged out, neither row is shown.
        assertNull(find("退出登录"))
        assertNull(find("注销账号"))
        loginAs("13800000004")
        val settings = current
        tap("退出登录")
        tap("确定")
        assertNull(UserInfo2.userInfo)
        assertTrue(settings.isFinishing)

        loginAs("13800000004")
        open(HomeActivity::class.java)
        tap("我的")
        // On the profile tab, the row showing the number opens the logout confirmation.
        tap("13800000004")
        tap("确定")
        assertNull(UserInfo2.userInfo)
        assertNotNull(find("点击登录"))
    }

    @Test
    fun writesOffTheAccountAfterTwoConfirmations() {
        loginAs("13800000005")
        open(SettingActivity::class.java)
        tap("注销账号")
        tap("继续注销")
        tap("确定注销")
        settle(300)
        assertEquals("注销成功", toast)
        assertNull(server.user("13800000005"))
        assertNull(UserInfo2.userInfo)

        loginAs("13800000005")
        tap("注销账号")
        tap("继续注销")
        // Logging out between the confirmations shows that the login check happens at the final
        // confirmation, not when the flow starts.
        UserInfo2.logOut()
        tap("确定注销")
        assertEquals("请先登录", toast)
    }

    @Test
    fun thePushTokenIsPostedForTheUserAfterLogin() {
        // init registers for push before anyone logs in, so the token is only stored; the login
        // must then post it for the new user.
        PushHelper.init(RuntimeEnvironment.getApplication())
        val token = PushHelper.getDeviceToken()
        assertNotNull(token)
        loginAs("13800000006")
        settle(300)
        assertEquals(token, server.user("13800000006").deviceToken)
    }
}
