/*
 * Hosts the app's main screen: four fragments in a swipeable pager, joined to a bottom TabLayout
 * whose tabs use a custom icon and title layout. On creation it starts LocationUpdateService if
 * coarse location is already granted. It asks for location once per install after user info
 * arrives, and records the outcome in SPUtil. A separate observer on
 * AddFriendsActivity.showAddFriendDialog switches to the location page and plays a slide
 * animation, which ends by showing the pay tip dialog. Status bar text colour is reset on each
 * page change.
 */
package com.gardalix.position.activity

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.gardalix.position.MyViewPager
import com.gardalix.position.R
import com.gardalix.position.dialog.PayTipDialog
import com.gardalix.position.fragment.HomeFragment
import com.gardalix.position.fragment.LocationFragment
import com.gardalix.position.fragment.MyFragment
import com.gardalix.position.fragment.SafetyFragment
import com.gardalix.position.openVip
import com.gardalix.position.service.LocationUpdateService
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.requestPermission
import kotlinx.coroutines.launch
import lib.comment.AutoServiceManager

class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    /**
     * fragment 集合
     */
    private val fragments: Array<Fragment> by lazy {
        // The array order sets each page's index; tabIcon and tabTitle must list their entries in
        // the same order and count, because tab i reads index i of each.
        arrayOf(HomeFragment(), LocationFragment(), SafetyFragment(), MyFragment())
    }

    /**
     * 图标集合
     */
    private val tabIcon: Array<Int> by lazy {
        arrayOf(
            R.drawable.selector_tab_home, R.drawable.selector_tab_map, R.drawable.selector_tab_urgent, R.drawable.selector_tab_my
        )
    }

    /**
     * tab title 集合
     */
    private val tabTitle: Array<String> by lazy { arrayOf("首页", "定位", "安全", "我的") }

    /**
     * 付费提示dialog
     */
    val payTipDialog: PayTipDialog by lazy {
        // Created on first access, which in this class happens at the end of the find-friends
        // animation; the dialog's next button calls openVip with this activity.
        PayTipDialog(this, PayTipDialog.PayTipType.location).apply {
            setNextBtnAction {
                openVip(this@HomeActivity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarColor(android.R.color.transparent).statusBarDarkFont(false).init()
        // The oaid is only logged, and only when both the identification object and its value are
        // non-null.
        lifecycleScope.launch {
            AutoServiceManager.getXinTongIdentification()?.let {
                val oaid = it.getOaid(this@HomeActivity)
                oaid?.let {
                    iLog("获取到了oaid:$it")
                }
            }
        }
        //查看应用内的定位权限，是否获取
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The service starts here only when permission already exists; otherwise it starts
            // from onRequestPermissionsResult after a grant.
            LocationUpdateService.startOneSelf(this)
        }

        //初始化viewPage
        findViewById<MyViewPager>(R.id.homeViewPager).adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getItem(position: Int) = fragments[position]

            override fun getCount() = fragments.size

        }
        // A limit equal to the fragment count (4) keeps every page's view alive while switching;
        // with the resume-only-current behaviour, only the selected fragment reaches resumed.
        findViewById<MyViewPager>(R.id.homeViewPager).offscreenPageLimit = fragments.size
        //TabLayout初始化
        findViewById<TabLayout>(R.id.homeTabLayout).setupWithViewPager(findViewById<MyViewPager>(R.id.homeViewPager))
        // setupWithViewPager builds one tab per adapter page, so tabCount is 4 here and i stays
        // inside tabTitle and tabIcon.
        for (i in 0 until findViewById<TabLayout>(R.id.homeTabLayout).tabCount) {
            val tabAt = findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(i)
            tabAt?.let {
                val view = LayoutInflater.from(this).inflate(R.layout.tab_home1, findViewById(R.id.homeTabLayout), false)
                view.findViewById<TextView>(R.id.tabTitle).text = tabTitle[i]
                view.findViewById<ImageView>(R.id.tabIcon).setImageResource(tabIcon[i])
                it.customView = view
            }
        }
        findViewById<MyViewPager>(R.id.homeViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // The home page gets light status bar text and every other page dark text; the
            // ImmersionBar call near the top of onCreate uses light text to match page 0.
            override fun onPageSelected(position: Int) {
                //获取fragment
                val fragment = fragments[position]
                //判断初始化状态栏的颜色
                val darkFont = when (fragment) {
                    is HomeFragment -> false
                    is LocationFragment -> true
                    is SafetyFragment -> true
                    is MyFragment -> true
                    else -> false
                }
                ImmersionBar.with(this@HomeActivity).statusBarColor(android.R.color.transparent).statusBarDarkFont(darkFont).init()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        //初始化找朋友
        initFindFriendsAnimator()


        //初始化定位弹出框
        UserInfo2.observe(this) { userInfo ->
            if (userInfo != null && !SPUtil.getInstance().getBoolean(HOME_REQUEST_LOCATION)) {
                // The flag is set through this callback or on a refused result; until then, every
                // non-null user info emission brings the prompt back.
                requestPermission {
                    SPUtil.getInstance().putBoolean(HOME_REQUEST_LOCATION, true)
                }
            }
        }
    }

    /**
     * 请求定位权限
     */
    fun requestPermission(negativeAction: (() -> Unit)? = null) {
        // Both coarse and fine location are requested under REQUEST_LOCATION_CODE, so
        // onRequestPermissionsResult can match the answer; negativeAction is passed through
        // unchanged.
        requestPermission(arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION), "应用需要申请定位权限，用于您查看轨迹信息，是否去申请？", REQUEST_LOCATION_CODE, negativeAction)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only coarse location is checked, so the service starts even when fine location was
            // refused.
            REQUEST_LOCATION_CODE -> {
                //查看应用内的定位权限，是否获取
                if (ContextCompat.checkSelfPermission(
                        this, android.Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    LocationUpdateService.startOneSelf(this)
                } else {
                    // Any refusal marks the home prompt as done, so the observer in onCreate stops
                    // asking.
                    SPUtil.getInstance().putBoolean(HOME_REQUEST_LOCATION, true)
                    //26以上被永久拒绝时，引导到设置中打开定位权限
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) {
                        // The positive button opens this app's system details page, where the
                        // permission can be enabled by hand; the negative button only closes the
                        // dialog.
                        AlertDialog.Builder(this).setMessage("您已经永久拒绝了该权限的申请，若还需申请改权限需要到设置中手动打开定位权限，是否前去设置中打开？").setPositiveButton("是") { _, _ ->
                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                data = Uri.parse("package:$packageName")
                            }

                            startActivity(intent)
                        }.setNegativeButton("否") { _, _ -> }.show()
                    }
                }
            }
        }
    }

    companion object {
        const val REQUEST_LOCATION_CODE = 921

        private const val HOME_REQUEST_LOCATION = "home_location"
    }


    /**
     * 初始化找朋友动画
     */
    private fun initFindFriendsAnimator() {
        //找朋友动画
        AddFriendsActivity.showAddFriendDialog.observe(this){
            if (it == true) {
                // Selects whichever page holds LocationFragment (index 1 in the current array)
                // before the animation runs.
                for ((index, f) in fragments.withIndex()) {
                    if (f is LocationFragment) {
                        findViewById<MyViewPager>(R.id.homeViewPager).currentItem = index
                        break
                    }
                }
                // Resetting the value to false before starting keeps a later observer, such as one
                // attached after recreation, from replaying the same request.
                AddFriendsActivity.showAddFriendDialog.value = false
                objectAnimator.start()
            }
        }

    }

    /**
     * 找朋友的动画ObjectAnimator
     */
    private val objectAnimator: ObjectAnimator by lazy {
        // Built lazily on the first start, so the view's height is read at that moment. On a 2000
        // px tall screen with a 300 px view, translationY goes 0 → 1700 → 0 over 2000 ms with
        // ease-in-out.
        val animator = ObjectAnimator.ofFloat(
            findViewById(R.id.findFriendAnimator),
            "translationY",
            0f,
            resources.displayMetrics.heightPixels.toFloat() - findViewById<View>(R.id.findFriendAnimator).height,
            0f
        )
        animator.duration = 2000L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.VISIBLE
            }

            // Hides the overlay and shows the pay tip dialog; Android also calls this after
            // onAnimationCancel, so a cancelled run reaches the dialog too.
            override fun onAnimationEnd(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE
                payTipDialog.show()
            }

            override fun onAnimationCancel(animation: Animator) {
                findViewById<ConstraintLayout>(R.id.findFriendView).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animator
    }
}
