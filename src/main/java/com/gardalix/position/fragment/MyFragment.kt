/*
 * Shows the account page: login state, phone number, membership status, and entries for VIP
 * purchase, sharing, help, feedback, settings and tutorials. Each UserInfo2 update rewrites the
 * labels and caches the user in userInfo, which the header click reads to choose between logout
 * and one-click login. onResume may then replace the two membership labels with trial text.
 * Sharing goes through the activity-scoped MyViewModel while a blocking loading dialog stays open.
 */
package com.gardalix.position.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.gardalix.position.OneClickLogin
import com.gardalix.position.R
import com.gardalix.position.activity.AppInfoActivity
import com.gardalix.position.activity.FeedbackActivity
import com.gardalix.position.activity.QuestionActivity
import com.gardalix.position.activity.SettingActivity
import com.gardalix.position.activity.UseTutorialsActivity
import com.gardalix.position.model.MyViewModel
import com.gardalix.position.openVip
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import java.text.SimpleDateFormat
import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my_new) {

    /**
     * Latest user delivered by the UserInfo2 observer, null before the first update; only the
     * header click handler reads it.
     */
    private var userInfo: UserInfo2? = null

    /**
     * First access must come after the fragment is attached, because requireActivity throws
     * otherwise.
     */
    private val myViewModel:MyViewModel by lazy {
        //依附于Activity，使Fragment共享ViewModel数据
        ViewModelProvider(requireActivity()).get(MyViewModel::class.java)
    }

    /**
     * Non-cancelable, so only the requestShareLink callbacks can close it.
     */
    internal val loadingDialog by lazy {
        LoadingDialog(this.requireContext())
            .setTitleText("请稍后...")
            .setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initListener()
        UserInfo2.observe(viewLifecycleOwner) {
            userInfo = it

            // With no phone number, or no user at all, the name row shows the tap-to-log-in
            // prompt.
            requireView().findViewById<TextView>(R.id.userName).text =
                it?.user_mobile ?: "点击登录"
            // Logged-in state here needs only a non-null user, while the header click checks for a
            // non-empty phone number.
            if (it != null) {
                requireView().findViewById<TextView>(R.id.userState).text = "已登录"
            } else {
                requireView().findViewById<TextView>(R.id.userState).text = "未登录"
            }

            if (it != null && it.isVip()) {//显示vip等级
                if (it.isPermanentVip()) {
                    requireView().findViewById<TextView>(R.id.vipGrade).text = "永久VIP"
                    requireView().findViewById<TextView>(R.id.vipValidity).text = "永久会员"
                } else {
                    requireView().findViewById<TextView>(R.id.vipGrade).text = "会员用户"
                    // A non-permanent VIP shows its expiry day; if vipExpire is null the current
                    // time is formatted, so today's date appears.
                    requireView().findViewById<TextView>(R.id.vipValidity).text =
                        SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                            .format(it.vipExpire ?: System.currentTimeMillis())
                }
            } else {
                requireView().findViewById<TextView>(R.id.vipGrade).text = "会员中心"
                requireView().findViewById<TextView>(R.id.vipValidity).text = "开通vip"
            }
        }
    }

    override fun onResume() {
        super.onResume()
        //只有满足非vip 并且有试用时间 则显示试用中
        val isVip = UserInfo2.userInfo?.isVip() == true
        // Uses UserInfo2.userInfo rather than the cached field and runs on every return to the
        // page. A non-VIP user with a trial ending later than now sees the trial labels and an end
        // time formatted month-day hour:minute:second, without a year. A later observer update
        // rewrites both labels.
        if (!isVip && PagerEnum.trialExpireTime() > System.currentTimeMillis()) {
            requireView().findViewById<TextView>(R.id.vipGrade).text ="试用会员"
            requireView().findViewById<TextView>(R.id.vipValidity).text =
                SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(
                    PagerEnum.trialExpireTime()
                )
        }
    }

    private fun initListener() {

        // Returning true consumes the long press so no click follows; with no user the toast shows
        // null as the ID.
        requireView().findViewById<ImageView>(R.id.userIcon).setOnLongClickListener {
            toast("ID:${UserInfo2.userInfo?.user_id}")
            return@setOnLongClickListener true
        }
        //vip开通
        requireView().findViewById<RelativeLayout>(R.id.openHuiy).setOnClickListener {
            clickStatistics("60002_my_open_vip")
            // Skipped if the fragment is no longer attached.
            activity?.let { openVip(it) }
        }

        //分享
        requireView().findViewById<RelativeLayout>(R.id.shareFriend).setOnClickListener {
            clickStatistics("60004_my_share")
            // Shown before the request; each callback dismisses it first.
            loadingDialog.show()
            myViewModel.requestShareLink({
                loadingDialog.dismiss()
                // The received link is sent as plain text to whatever app handles ACTION_SEND.
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, it)
                    type = "text/plain"
                }
                startActivity(shareIntent)
            },{
                loadingDialog.dismiss()
                toast(str = it)
            } )
        }

        //常见问题
        requireView().findViewById<RelativeLayout>(R.id.question).setOnClickListener {
            clickStatistics("60005_my_qa")
            startActivity(Intent(requireContext(), QuestionActivity::class.java))
        }

        //反馈
        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            clickStatistics("60006_my_customer_service")
            startActivity(Intent(requireContext(), FeedbackActivity::class.java))
        }

        //已登录则退出登录，否则一键登录
        requireView().findViewById<ConstraintLayout>(R.id.loginInfo).setOnClickListener {
            // A null user or an empty phone number both count as logged out and lead to one-click
            // login.
            if (!userInfo?.user_mobile.isNullOrEmpty()) {
                clickStatistics("60003_my_exit")
                // Logout runs only when the dialog is confirmed; cancel does nothing.
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else {
                clickStatistics("60001_my_head_login")
                OneClickLogin(requireActivity()).getLoginToken()
            }
        }

        //关于APP
        requireView().findViewById<RelativeLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(requireContext(), AppInfoActivity::class.java))
        }

        //设置
        requireView().findViewById<RelativeLayout>(R.id.setting).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }

        //使用教程
        requireView().findViewById<RelativeLayout>(R.id.useTutorial).setOnClickListener {
            startActivity(Intent(requireContext(), UseTutorialsActivity::class.java))
        }
    }

}
