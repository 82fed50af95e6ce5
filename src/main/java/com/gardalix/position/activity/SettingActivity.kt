/*
 * Settings screen that offers logout, a two-step account write-off, a link to the permission
 * screen and links to protocol text pages. UserInfo2 is observed so the logout button and
 * write-off row are shown only while a user is present. Write-off runs as a chain: the write-off
 * row opens writeOffDialog, whose confirm opens writeOffDialog2. That dialog's confirm shows
 * loadingDialog and calls MyViewModel.requestWriteOff, whose success and failure callbacks close
 * loadingDialog and show a toast. All dialogs and the view model are lazy, so each is built on
 * first use and reused after that.
 */
package com.gardalix.position.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.R
import com.gardalix.position.model.MyViewModel
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast

class SettingActivity : AppCompatActivity(R.layout.activity_setting) {
    private val myViewModel: MyViewModel by lazy {
        // ViewModelProvider with this activity as owner returns the same MyViewModel instance for
        // the activity's lifetime. It is first created when write-off is confirmed.
        ViewModelProvider(this).get(MyViewModel::class.java)
    }
    internal val loadingDialog: LoadingDialog by lazy {
        // Not cancellable, so the user cannot close it while a write-off request is pending. Only
        // the request callbacks dismiss it.
        LoadingDialog(this).setTitleText("请稍后...").setCancelable(false)
    }
    private val writeOffDialog: Dialog by lazy {
        val dialog = Dialog(this)
        // The transparent background and zero padding let the dialog layout draw its own shape.
        // Together with MATCH_PARENT width and BOTTOM gravity, the dialog sits as a full-width
        // sheet at the bottom.
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        dialog.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.setContentView(R.layout.dialog_write_off_new)
        dialog.findViewById<View>(R.id.cancel_action).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.action).setOnClickListener {
            // The second dialog is shown before this one is dismissed. Because writeOffDialog2 is
            // lazy, it is built at this first confirm.
            writeOffDialog2.show()
            dialog.dismiss()
        }
        dialog
    }

    /**
     * Final confirmation step. It has the same transparent full-width window as writeOffDialog but
     * sets no gravity, so it uses the dialog window's default position.
     */
    private val writeOffDialog2: Dialog by lazy {
        Dialog(this).also {
            it.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            it.window?.decorView?.setPadding(0, 0, 0, 0)
            it.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            it.setContentView(R.layout.dialog_write_off2)
            it.findViewById<View>(R.id.cancel).setOnClickListener { _ ->
                it.dismiss()
            }
            // The elvis branch runs only when UserInfo2.userInfo is null, because the let block
            // ends with dismiss(), which returns Unit. In that case, the user gets a login toast
            // and the dialog stays open.
            it.findViewById<View>(R.id.action).setOnClickListener { _ ->
                UserInfo2.userInfo?.let { info->
                    val userId = info.user_id
                    loadingDialog.show()
                    // The first lambda handles success and the second receives a failure message.
                    // Both dismiss loadingDialog before the toast, so the loading dialog never
                    // stays up after a result.
                    myViewModel.requestWriteOff(userId, {
                        loadingDialog.dismiss()
                        toast("注销成功")
                    }){ msg->
                        loadingDialog.dismiss()
                        toast(msg)
                    }
                    // The confirmation dialog closes right after the request is sent, so while
                    // waiting only loadingDialog is on screen.
                    it.dismiss()
                }?:toast("请先登录")
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
        // Runs on each UserInfo2 change while this activity is the observing owner. A null user
        // hides the write-off row and logout button; a non-null user shows them again.
        UserInfo2.observe(this){
            if(it == null){
                findViewById<RelativeLayout>(R.id.writeOff).visibility = View.GONE
                findViewById<TextView>(R.id.logOut).visibility = View.GONE
            }else{
                findViewById<RelativeLayout>(R.id.writeOff).visibility = View.VISIBLE
                findViewById<TextView>(R.id.logOut).visibility = View.VISIBLE
            }
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.logOut).setOnClickListener {
            // The user is read at click time. The click is recorded by clickStatistics whether or
            // not anyone is logged in.
            val userInfo = UserInfo2.userInfo
            clickStatistics("60003_my_exit")
            if(userInfo != null){
                AlertDialog.Builder(this)
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                        // After logging out, this activity closes instead of waiting for the
                        // observer to hide the buttons.
                        finish()
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }
                    .show()
            }else{
                toast("您还没有登录")
            }

        }
        findViewById<RelativeLayout>(R.id.writeOff).setOnClickListener{
            clickStatistics("60009_my_log_off")
            // This starts the write-off chain. Nothing is requested until the second dialog is
            // confirmed.
            writeOffDialog.show()
        }
        findViewById<RelativeLayout>(R.id.permission).setOnClickListener {
            clickStatistics("60007_my_permission_setting")
            startActivity(Intent(this, SetPermissionActivity::class.java))
        }
        findViewById<RelativeLayout>(R.id.privacy).setOnClickListener {
            clickStatistics("60008_my_privacy_policy")
            WebViewActivity.gotoProtocolText(this, WebViewActivity.ProtocolEnum.pp)
        }
        // Unlike the other protocol rows, this row and userInfoList record no click statistics.
        findViewById<RelativeLayout>(R.id.sdkList).setOnClickListener {
            WebViewActivity.gotoProtocolText(this, WebViewActivity.ProtocolEnum.sdk)
        }
        findViewById<RelativeLayout>(R.id.userInfoList).setOnClickListener {
            WebViewActivity.gotoProtocolText(this, WebViewActivity.ProtocolEnum.permissions)
        }
        findViewById<RelativeLayout>(R.id.yonghu).setOnClickListener {
            clickStatistics("60008_my_privacy_policy")
            WebViewActivity.gotoProtocolText(this, WebViewActivity.ProtocolEnum.ua)
        }
    }
}
