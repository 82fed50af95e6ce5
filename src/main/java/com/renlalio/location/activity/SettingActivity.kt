/*
 * Settings screen that shows or hides the account rows from the observed UserInfo2 state and wires
 * each row to a statistics event and a screen or dialog. Write-off runs as two chained dialogs:
 * the first asks, the second sends the request through MyViewModel. The loading dialog stays up
 * until WriteOffSuccess or WriteOffError dismisses it. On success the user is logged out and the
 * screen closes, which is the same end state as a manual log-out.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.MyViewModel

class SettingActivity : AppCompatActivity(R.layout.activity_setting) {
    /**
     * Created lazily and scoped to this activity; only the write-off confirmation uses it.
     */
    private val myViewModel by lazy { ViewModelProvider(this)[MyViewModel::class.java] }
    /**
     * Not private because the nested callback classes dismiss it; it is made non-cancelable so it
     * stays up until a callback runs.
     */
    val loadingDialog by lazy { LoadingDialog(this).setTitleText("请稍后...").setCancelable(false) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()

        // A null user hides both the write-off row and the log-out button, and any non-null user
        // shows both. The listeners attached in initListener stay in place either way.
        UserInfo2.observe(this) {
            if (it == null) {
                findViewById<RelativeLayout>(R.id.writeOff).visibility = View.GONE
                findViewById<TextView>(R.id.logOut).visibility = View.GONE
            } else {
                findViewById<RelativeLayout>(R.id.writeOff).visibility = View.VISIBLE
                findViewById<TextView>(R.id.logOut).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Built once on first use and then reused. The transparent, unpadded decor view with full
     * width and bottom gravity makes it a full-width sheet at the bottom. Its confirm button opens
     * writeOffDialog2 before dismissing itself.
     */
    private val writeOffDialog by lazy {
        Dialog(this).apply {
            window?.decorView?.setBackgroundColor(0)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
            setContentView(R.layout.dialog_write_off_new)
            findViewById<View>(R.id.cancel_action).setOnClickListener {
                dismiss()
            }
            findViewById<View>(R.id.writeOff).setOnClickListener {
                writeOffDialog2.show()
                dismiss()
            }
        }
    }

    /**
     * Same styling as the first step, but with no gravity set, so it keeps the default placement.
     */
    private val writeOffDialog2 by lazy {
        Dialog(this).apply {
            window?.decorView?.setBackgroundColor(0)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_write_off2)
            findViewById<View>(R.id.cancel).setOnClickListener {
                dismiss()
            }
            findViewById<View>(R.id.writeOff).setOnClickListener {
                // The user is read at click time, not when the dialog is built, because login
                // state can change while the dialog is reused.
                val userInfo = UserInfo2.userInfo
                if (userInfo != null) {
                    val user_id = userInfo.user_id
                    loadingDialog.show()
                    // The dialog closes right away, while loadingDialog remains until one of the
                    // two callbacks fires.
                    myViewModel.requestWriteOff(user_id, WriteOffSuccess(this@SettingActivity), WriteOffError(this@SettingActivity))
                    this.dismiss()
                } else {
                    toast("请先登录")
                }
            }
        }
    }


    private fun initListener() {
        findViewById<TextView>(R.id.logOut).setOnClickListener {
            val userInfo = UserInfo2.userInfo
            clickStatistics("60003_my_exit")
            // With no user, only a toast is shown and no confirmation dialog opens.
            if (userInfo != null) {

                AlertDialog.Builder(this)
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { di, i ->
                        UserInfo2.logOut()
                        // Closes settings after logging out.
                        finish()
                    }
                    .setNegativeButton("取消") { di, i -> }
                    .show()
            } else {
                toast("您还没有登录")
            }
        }

        // This row is only visible while logged in, because of the observer in onCreate.
        findViewById<RelativeLayout>(R.id.writeOff).setOnClickListener {
            clickStatistics("60009_my_log_off")
            writeOffDialog.show()
        }
        findViewById<RelativeLayout>(R.id.permission).setOnClickListener {
            clickStatistics("60007_my_permission_setting")
            startActivity(Intent(this, SetPermissionActivity::class.java))
        }
        findViewById<RelativeLayout>(R.id.privacy).setOnClickListener {
            clickStatistics("60008_my_privacy_policy")
            WebViewActivity.gotoPrivacyPolicy(this)
        }

        findViewById<RelativeLayout>(R.id.sdkList).setOnClickListener {
            WebViewActivity.gotoSDKList(this)
        }

        findViewById<RelativeLayout>(R.id.userInfoList).setOnClickListener {
            WebViewActivity.gotoPermissionList(this)
        }

        findViewById<RelativeLayout>(R.id.yonghu).setOnClickListener {
            clickStatistics("60008_my_privacy_policy")
            WebViewActivity.gotoUserAgreement(this)
        }

    }

    /**
     * Ignores the error text and shows a generic network-failure toast; the user stays logged in.
     */
    private class WriteOffError(private val activity: SettingActivity) : (String) -> Unit {
        override fun invoke(it: String) {
            activity.loadingDialog.dismiss()
            activity.toast("网络请求失败")
        }
    }

    /**
     * On success the loading dialog is dismissed, the user is logged out and the activity
     * finishes.
     */
    private class WriteOffSuccess(private val activity: SettingActivity) : () -> Unit {
        override fun invoke() {
            activity.loadingDialog.dismiss()
            UserInfo2.logOut()
            activity.finish()
        }
    }


}
