/*
 * Shows and edits one friend's settings: remark, phone number, whether the friend may see the
 * user's position, rail-list status, and removing the friend. The friend arrives in the launching
 * intent as a Gson-serialized UserBean written by getIntent, and is parsed lazily once. If that
 * parse fails, the remark, switch and rail actions return without effect. Each server action reads
 * the current user's id from UserInfo2, shows the shared loadingDialog, and calls a view-model
 * request whose success and failure callbacks both dismiss it. onResume refreshes the rail label
 * every time the screen becomes visible.
 */
package com.gardalix.position.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.R
import com.gardalix.position.bean.UserBean
import com.gardalix.position.model.HomeViewModel
import com.gardalix.position.model.RailAddressViewModel
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.toast

class FriendsSettingActivity : AppCompatActivity(R.layout.activity_friends_setting) {

    private val homeViewModel : HomeViewModel by lazy {
        ViewModelProvider(this).get(HomeViewModel::class.java)
    }

    /**
     * Null when the extra is missing or malformed: Gson.fromJson returns null for a null string,
     * and the catch turns a parse error into null.
     */
    private val userBean by lazy {
        val json = this.intent?.getStringExtra(USER_INFO_KEY)
        try {
            Gson().fromJson(json, UserBean::class.java)
        } catch (e: Exception) {
            null
        }
    }

    private val railAddressViewModel : RailAddressViewModel by lazy {
        ViewModelProvider(this).get(RailAddressViewModel::class.java)
    }

    private val loadingDialog by lazy {
        LoadingDialog(this)
    }

    /**
     * Kept as a Builder, not a built dialog: each release click attaches the positive button anew
     * and show() creates a fresh AlertDialog, so the listener captures that click's userId. The
     * empty negative handler still closes the dialog, because AlertDialog dismisses on any button
     * press.
     */
    private val deleteDialog by lazy {
        AlertDialog.Builder(this)
            .setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            .setNegativeButton("取消") { dialog, _ ->

            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.friendSettingRemarks).text = userBean?.remark
        findViewById<TextView>(R.id.phoneNum).text = userBean?.user_mobile
        findViewById<TextView>(R.id.realRemark).text = userBean?.realRemark ?: "未设置"
        // Checked means friendHavePermission() is false, and a null bean leaves it unchecked. It
        // is set before initListener attaches the change listener, so this initial value sends no
        // request.
        findViewById<SwitchCompat>(R.id.notSeeSwitch).isChecked = !(userBean?.friendHavePermission() ?: false)
        initListener()
    }

    override fun onResume() {
        super.onResume()
        val bean = userBean ?: return
        UserInfo2.getUserInfo()?.let {
            // Runs after onCreate and again after returning from RailAddressActivity. An empty
            // list or a failed request shows the unset text, and any non-empty list shows the set
            // text.
            railAddressViewModel.requestRailList(
                it.user_id, bean.user_id,
                { list ->
                    findViewById<TextView>(R.id.railSwitch).text = if (list.isEmpty()) "未设置" else "已设置"
                },
                {
                    findViewById<TextView>(R.id.railSwitch).text = "未设置"
                }
            )

        }
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.modifyRemarksView).setOnClickListener {
            modifyRemarks(userBean ?: return@setOnClickListener)
        }
        // The switch shows the inverse of the friend's permission, so equal values mean the user toggled it
        findViewById<SwitchCompat>(R.id.notSeeSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isChecked == userBean?.friendHavePermission()) {
                notSee(userBean ?: return@setOnCheckedChangeListener)
            }
        }
        findViewById<TextView>(R.id.releaseFriends).setOnClickListener {
            val userId = UserInfo2.getUserInfo()?.user_id
            if (userId == null) {
                toast("获取用户id失败")
                return@setOnClickListener
            }
            deleteDialog.setPositiveButton("确定") { dialog, which ->
                loadingDialog.setTitleText("正在删除...").show()
                userBean?.let {
                    // On success the activity finishes and returns to its caller; on failure the
                    // message is toasted and the screen stays open.
                    homeViewModel.requestDeleteFriends(userId, it.user_id, {
                        loadingDialog.dismiss()
                        finish()
                    }, {
                        toast(it)
                        loadingDialog.dismiss()
                    })
                }
            }.show()
        }


        findViewById<RelativeLayout>(R.id.railSetting).setOnClickListener {
            val userBean = this.userBean ?: return@setOnClickListener
            startActivity(RailAddressActivity.getIntent(this, userBean))
        }
    }

    private fun modifyRemarks(bean: UserBean) {
        // Builds a new remark dialog on every click. A transparent decor view with zero padding
        // and a full-width window leaves only dialog_re_remarks' own views visible across the
        // screen.
        Dialog(this).apply {
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.decorView?.setPadding(0, 0, 0, 0)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(R.layout.dialog_re_remarks)
            findViewById<EditText>(R.id.inputRemark).run {
                this@apply.findViewById<View>(R.id.tv_cancel).setOnClickListener {
                    dismiss()
                }
                this@apply.findViewById<View>(R.id.tv_sure).setOnClickListener {
                    val userId = UserInfo2.getUserInfo()?.user_id
                    if (userId == null) {
                        toast("获取用户id失败")
                        return@setOnClickListener
                    }
                    val remark = text.toString()
                    // Blank or whitespace-only input is rejected with a toast and the dialog stays
                    // open. Otherwise the dialog closes right after the request starts, before its
                    // result arrives.
                    if (remark.isNotBlank()) {
                        loadingDialog.setTitleText("请稍后...").show()
                        homeViewModel.requestModifyRemarks(userId, bean.user_id, remark, {
                            // Changes the in-memory bean and both labels only on success; the
                            // intent extra still holds the original JSON.
                            bean.remark = remark
                            this@FriendsSettingActivity.findViewById<TextView>(R.id.friendSettingRemarks)?.text = remark
                            this@FriendsSettingActivity.findViewById<TextView>(R.id.realRemark)?.text = remark
                            toast("修改备注成功")
                            loadingDialog.dismiss()
                        }, {
                            toast(it)
                            loadingDialog.dismiss()
                        })
                        dismiss()
                    } else {
                        toast("请输入新昵称")
                    }
                }
            }
            show()
        }
    }

    private fun notSee(bean: UserBean) {
        val userId = UserInfo2.getUserInfo()?.user_id
        if (userId == null) {
            toast("获取用户id失败")
            return
        }
        loadingDialog.setTitleText("请稍后...").show()
        // Sent only when the user taps the switch. On success the switch already shows the new
        // state, so the callback just toasts and dismisses.
        homeViewModel.requestNotSeeFriends(userId, bean, {
            toast("设置成功")
            loadingDialog.dismiss()
        }, {
            toast(it)
            loadingDialog.dismiss()
        })
    }



    companion object {
        private const val USER_INFO_KEY = "user_info_k"
        /**
         * Writes the bean as JSON under USER_INFO_KEY, the only form userBean parses back, so
         * callers should start this screen through this method.
         */
        fun getIntent(context: Context, userBean: UserBean): Intent = Intent(context, FriendsSettingActivity::class.java).apply {
            putExtra(USER_INFO_KEY, Gson().toJson(userBean))
        }
    }

}
