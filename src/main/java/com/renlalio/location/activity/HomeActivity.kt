/*
 * Hosts the app's four main tabs in a ViewPager tied to a TabLayout. It switches status-bar font
 * colour per page and asks for location permission at most until a SharedPreferences flag is set.
 * The fragments, tabIcon and tabTitle arrays are index-aligned, so tab i uses entry i of each. A
 * granted location permission starts LocationUpdateService, both at creation and in
 * onRequestPermissionsResult. A LiveData signal from AddFriendsActivity jumps to the location tab
 * and plays a slide animation. HOME_REQUEST_LOCATION is shared state: once true, neither login nor
 * opening the location tab prompts for permission again.
 */
package com.renlalio.location.activity

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.requestPermission
import com.renlalio.location.openVip
import com.renlalio.location.MyViewPager
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.fragment.SafetyFragment
import com.renlalio.location.service.LocationUpdateService
import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    companion object {
        private const val REQUEST_LOCATION_CODE = 921
        private const val HOME_REQUEST_LOCATION = "home_location"
    }

    // Created once and reused by the adapter, so each position always returns the same fragment
    // instance.
    private val fragments by lazy {
        arrayOf(HomeFragment(), LocationFragment(), SafetyFragment(), MyFragment())
    }
    private val tabIcon by lazy {
        arrayOf(
            R.drawable.selector_tab_home,
            R.drawable.selector_tab_map,
            R.drawable.selector_tab_urgent,
            R.drawable.selector_tab_my
        )
    }
    private val tabTitle by lazy {
        arrayOf("首页", "定位", "安全", "我的")
    }

    // Built lazily and not shown here. Its next button calls the openVip extension on this
    // activity.
    val payTipDialog by lazy {
        PayTipDialog(this, PayTipDialog.PayTipType.location).apply {
            setNextBtnAction {
                this@HomeActivity.openVip()
            }
        }
    }

    // Lazy so findFriendAnimator is measured before its height is read, which happens on the first
    // start. Example: with a 1920 px screen and a 120 px view, it moves down 1800 px and back to 0
    // over 2 s.
    private val objectAnimator by lazy {
        val screenHeight = this@HomeActivity.resources.displayMetrics.heightPixels
        val animator = ObjectAnimator.ofFloat(
            findFriendAnimator, "translationY",
            0f, screenHeight.toFloat() - findFriendAnimator.height, 0f
        )
        animator.duration = 2000L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(FindFriendAnimatorListener(this))
        animator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //初始化状态栏
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(false)
            .init()

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            LocationUpdateService.startOneSelf(this)//已经授权，启动后台服务定位（轨迹跟踪）。
        }

        //初始化tab
        homeViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, 1) {
            override fun getItem(position: Int): Fragment = fragments[position]
            override fun getCount(): Int = fragments.size
        }
        // Keeping every page alive means switching tabs never recreates fragments, so per-tab
        // state survives.
        homeViewPager.offscreenPageLimit = fragments.size

        homeTabLayout.setupWithViewPager(homeViewPager)
        // Relies on tabTitle and tabIcon having at least as many entries as the adapter's count.
        // Otherwise indexing throws.
        for (index in 0 until homeTabLayout.tabCount) {
            homeTabLayout.getTabAt(index)?.apply {
                val tabViewBind =
                    LayoutInflater.from(this@HomeActivity)
                        .inflate(R.layout.tab_home1, homeTabLayout, false)
                tabViewBind.findViewById<TextView>(R.id.tabTitle).text = tabTitle[index]
                tabViewBind.findViewById<ImageView>(R.id.tabIcon).setImageResource(tabIcon[index])
                this.customView = tabViewBind
            }

        }
        homeViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // showIsLight feeds statusBarDarkFont. The home page keeps light text, while
                // location, safety and my use dark text.
                val showIsLight = when (val fragment = fragments[position]) {
                    is HomeFragment -> {
                        false
                    }
                    is LocationFragment -> {
                        // Prompts only while the flag is unset. The lambda passed as the last
                        // argument sets it, so the prompt is not repeated.
                        if (!SPUtil.instance.getBoolean(HOME_REQUEST_LOCATION)) {
                            requestPermission(
                                this@HomeActivity,
                                arrayOf(
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ),
                                "使用该功能需要定位权限，是否去申请？",
                                REQUEST_LOCATION_CODE
                            ) {
                                SPUtil.instance.putBoolean(HOME_REQUEST_LOCATION, true)
                            }
                        }
                        true
                    }
                    is SafetyFragment, is MyFragment -> {
                        true
                    }
                    else -> {
                        false
                    }
                }
                ImmersionBar.with(this@HomeActivity)
                    .statusBarColor(android.R.color.transparent)
                    .statusBarDarkFont(showIsLight)
                    .init()
            }

        })
        initFindFriendsAnimator()

        //测试有没有登录
        UserInfo2.observe(this) {
            // A non-null user means logged in. Combined with the flag check, this asks for
            // permission once after login unless it was already handled.
            if (it != null && !SPUtil.instance.getBoolean(HOME_REQUEST_LOCATION)) {
                requestPermission { SPUtil.instance.putBoolean(HOME_REQUEST_LOCATION, true) }
            }
        }

    }

    // Shared permission request used after login. negativeAction is passed through to the library
    // helper unchanged.
    fun requestPermission(negativeAction: (() -> Unit)? = null) {
        requestPermission(
            this,
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ),
            "应用需要申请定位权限，用于您查看轨迹信息，是否去申请？",
            REQUEST_LOCATION_CODE,
            negativeAction
        )
    }

    private fun initFindFriendsAnimator() {
        //观察
        AddFriendsActivity.showAddFriendDialog.observe(this) {
            // The value is set back to false after handling. LiveData redelivers its last value to
            // new observers, for example after recreation, so without the reset the tab switch and
            // animation would replay.
            if (it == true) {
                // Looked up by type rather than a fixed index, so reordering fragments keeps this
                // working. -1 means no location tab and leaves the current page.
                val locationFragmentIndex = fragments.indexOfFirst { f -> f is LocationFragment }
                if (locationFragmentIndex != -1) {
                    homeViewPager.currentItem = locationFragmentIndex
                }

                //把LiveData的值改回false
                AddFriendsActivity.showAddFriendDialog.value = false
                //开始动画
                objectAnimator.start()
            }
        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Re-checks coarse permission directly instead of reading grantResults. Any path that
            // leaves it granted starts the service.
            REQUEST_LOCATION_CODE -> {
                //开始记录定位信息
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    LocationUpdateService.startOneSelf(this)
                } else {
                    //拒绝授权
                    SPUtil.instance.putBoolean(HOME_REQUEST_LOCATION, true)

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // After a denial, a false rationale result means the system will not show
                        // the dialog again. The only way left to grant it is the app details
                        // settings page.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            AlertDialog.Builder(this)
                                .setMessage("您已经永久拒绝了该权限的申请，若还需申请改权限需要到设置中手动打开定位权限，是否前去设置中打开？")
                                .setPositiveButton(
                                    "是"
                                ) { _, _ ->
                                    //跳转到系统设置页面
                                    val packageName = packageName
                                    val intent = Intent().apply {
                                        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        // The "package:" scheme URI tells
                                        // ACTION_APPLICATION_DETAILS_SETTINGS which app's page to
                                        // open.
                                        data = Uri.parse("package:$packageName")
                                    }
                                    startActivity(intent)
                                }
                                .setNegativeButton("否") { _, _ ->
                                    //取消
                                }
                                .show()
                        }
                    }
                }
            }
        }
    }

}
