/*
 * Runs a phone-number login screen: the user types an 11-character number, requests an SMS code,
 * then submits number, code and the getOaid identifier to LoginViewModel.bindMobile. onCreate
 * builds the agreement text with two clickable protocol links and then calls initListener, which
 * wires the consent toggle, the code button and the login button. Both requests share
 * loadingDialog, which is shown before each request and dismissed in its success or failure
 * callback. The screen closes on a successful bindMobile, or whenever the UserInfo2 observer sees
 * non-null user info.
 */
package com.gardalix.position.activity

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.gardalix.position.R
import com.gardalix.position.getOaid
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.model.LoginViewModel
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

class PhoneLoginActivity : AppCompatActivity(R.layout.activity_phone_number_login_base) {

    /**
     * Created on first use, so the ViewModel is only looked up once a button is clicked.
     */
    internal val loginViewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }
    /**
     * Read once when the activity object is constructed, before onCreate, so later changes to the
     * stored user are not reflected; null becomes an empty string in the code request.
     */
    private val userId = UserInfo2.getUserInfo()?.user_id
    internal val loadingDialog by lazy { LoadingDialog(this).apply { setTitleText("请稍后...") } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .statusBarColor(android.R.color.transparent)
            .init()
        // Any non-null user info closes this screen, whether it arrives from this login or
        // elsewhere.
        UserInfo2.observe(this) {
            if (it != null) finish()
        }

        // 政策协议
        val builder = SpannableStringBuilder()
        val userProtocol =
            SpannableString("《用户协议》").apply {
                // The span covers the whole bracketed title (0 until length), and
                // EXCLUSIVE_EXCLUSIVE keeps the neighbouring appended text from becoming
                // clickable.
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        WebViewActivity.gotoProtocolText(
                            this@PhoneLoginActivity,
                            WebViewActivity.ProtocolEnum.ua
                        )
                    }
                }, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        val privateProtocol =
            SpannableString("《隐私政策》").apply {
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        WebViewActivity.gotoProtocolText(
                            this@PhoneLoginActivity,
                            WebViewActivity.ProtocolEnum.pp
                        )
                    }
                }, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        findViewById<TextView>(R.id.agreement).text =
            builder.append(SpannableString("登录即同意")).append(userProtocol).append("和")
                .append(privateProtocol)
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpans,
        // and the links would do nothing.
        findViewById<TextView>(R.id.agreement).movementMethod =
            LinkMovementMethod.getInstance()
        initListener()
    }

    private fun initListener() {
        // The selected state of this layout is the consent flag, and it starts unset; only the
        // login button checks it, not the code button.
        findViewById<LinearLayout>(R.id.protocol).isSelected = false
        UserInfo2.getUserInfo()
        findViewById<LinearLayout>(R.id.protocol).setOnClickListener {
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.getVerifyCode).setOnClickListener {
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            // Only the length is checked, so a 10-character input stops here while any 11
            // characters pass.
            if (phoneNumber.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            // Disabled so that repeated taps cannot send duplicate requests; it is re-enabled by
            // the failure callback or when the countdown ends.
            findViewById<TextView>(R.id.getVerifyCode).isEnabled = false
            loadingDialog.show()
            clickStatistics("10005_get_sms_code_click")
            loginViewModel.getVerifyCode(userId?.toString() ?: "", phoneNumber, {
                toast("验证码已成功发送到你的手机上")
                clickStatistics("10006_get_sms_code_success")
                loadingDialog.dismiss()
                // The countdown runs on a plain thread so that sleeping does not block the UI;
                // each of the 60 ticks (60 down to 1) posts its label to the UI thread, giving
                // about a minute before the button comes back.
                thread {
                    for (seconds in 60 downTo 1) {
                        // Checked before each tick so that the thread stops touching views once
                        // the activity has been destroyed; the button is then never re-enabled.
                        if (isDestroyed) return@thread
                        runOnUiThread {
                            findViewById<TextView>(R.id.getVerifyCode).text =
                                "${seconds}s后重新获取"
                        }
                        Thread.sleep(1000)
                    }
                    runOnUiThread {
                        findViewById<TextView>(R.id.getVerifyCode).isEnabled =
                            true
                        findViewById<TextView>(R.id.getVerifyCode).text =
                            "获取验证码"
                    }
                }
            }, {
                clickStatistics("10007_get_sms_code_failed")
                loadingDialog.dismiss()
                findViewById<TextView>(R.id.getVerifyCode).isEnabled =
                    true
                toast("验证码发送失败，$it")
            })
        }
        findViewById<TextView>(R.id.toLogin).setOnClickListener {
            if (!findViewById<LinearLayout>(R.id.protocol).isSelected) {
                toast("请先同意用户协议")
                return@setOnClickListener
            }
            val phoneNumber = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
            if (phoneNumber.length != 11) {
                toast("请输入11位的手机号")
                return@setOnClickListener
            }
            val verifyCode = findViewById<EditText>(R.id.inputVerifyCode).text.toString()
            if (verifyCode.isBlank()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            loadingDialog.show()
            clickStatistics("10008_sms_login_click")
            // lifecycleScope cancels this coroutine when the activity is destroyed, so callbacks
            // cannot run on a dead screen.
            lifecycleScope.launch {
                loginViewModel.bindMobile(
                    phoneNumber,
                    verifyCode,
                    getOaid(this@PhoneLoginActivity),
                    {
                        clickStatistics("10009_sms_login_success")
                        loadingDialog.dismiss()
                        // Closes the screen straight away instead of waiting for the UserInfo2
                        // observer to do it.
                        finish()
                    },
                    {
                        clickStatistics("10010_sms_login_failed")
                        loadingDialog.dismiss()
                        // Shows the failure value from bindMobile as given; the dialog is
                        // dismissed first so the toast is visible.
                        toast(it)
                    })
            }
        }
    }
}
