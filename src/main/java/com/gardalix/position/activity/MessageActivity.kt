/*
 * Hosts four MessageFragment pages in a ViewPager tied to a TabLayout, and each tab is given a
 * custom inflated view. A user id is tracked from UserInfo2, and if it is still null on resume the
 * home view model shows a login dialog. A badge shows the new-friends count from
 * MessageViewModel.newFriendsLiveData. The read button hides the badge, and so does any touch-down
 * on the screen.
 */
package com.gardalix.position.activity

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.gardalix.position.R
import com.gardalix.position.fragment.MessageFragment
import com.gardalix.position.model.HomeActivityViewModel
import com.gardalix.position.model.MessageViewModel
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.bean.UserInfo2
import android.os.Bundle
import android.widget.ImageView

/**
 * 消息列表界面
 */
class MessageActivity : AppCompatActivity(R.layout.activity_message) {
    private val messageViewModel: MessageViewModel by lazy {
        ViewModelProvider(this).get(MessageViewModel::class.java)
    }
    private var userId: Int? = null

    private val homeViewModel: HomeActivityViewModel by lazy {
        // HomeActivityViewModel is built by reflection through a constructor that takes a
        // ComponentActivity; getConstructor throws NoSuchMethodException if that constructor is
        // absent.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java)
                    .newInstance(this@MessageActivity)
            }
        }).get(HomeActivityViewModel::class.java)
    }
    /**
     * Page order must match tabText, since the tab loop indexes both with the same position.
     */
    private val fragments by lazy {
        arrayOf(
            MessageFragment.newInstance(MessageFragment.MessageType.all),
            MessageFragment.newInstance(MessageFragment.MessageType.didian),
            MessageFragment.newInstance(MessageFragment.MessageType.friends),
            MessageFragment.newInstance(MessageFragment.MessageType.urgent)
        )
    }

    private val tabText by lazy {
        arrayOf("全部", "地点提醒", "好友申请", "紧急消息")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //状态栏
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        UserInfo2.observe(this) {
            this.userId = it?.user_id
        }
        findViewById<ViewPager>(R.id.viewPager).adapter =
            object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = fragments.size
                override fun getItem(position: Int) = fragments[position]
            }
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // setupWithViewPager creates one tab per adapter page, four here, and each tab gets its
        // custom view with the label at the same index. More pages than labels would run past the
        // end of tabText.
        for (i in 0 until findViewById<TabLayout>(R.id.tabLayout).tabCount) {
            val tabAt = findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)
            val view = LayoutInflater.from(this)
                .inflate(R.layout.item_message_tab, findViewById<TabLayout>(R.id.tabLayout), false)
            tabAt?.customView = view
            view.findViewById<TextView>(R.id.tabText).text = tabText[i]
        }
        initListener()


        MessageViewModel.newFriendsLiveData.observe(this) {
            // A null, zero or negative count hides the badge, and any positive count is shown as
            // its number; for example, 3 shows "3".
            if (it != null && it > 0) {
                findViewById<TextView>(R.id.myMessageCount).isVisible = true
                findViewById<TextView>(R.id.myMessageCount).text = it.toString()
            } else {
                findViewById<TextView>(R.id.myMessageCount).isVisible = false
            }
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.goBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.read).setOnClickListener {
            findViewById<TextView>(R.id.myMessageCount).isVisible = false
        }
    }

    override fun onResume() {
        super.onResume()
        // userId stays null until UserInfo2 delivers a user with an id, so a signed-out user gets
        // the login dialog on every resume.
        if (userId == null) {
            homeViewModel.showLoginDialog()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // This runs before any child sees the event. The first finger-down anywhere hides the
        // badge if it is visible or invisible, and the event is still passed on unchanged.
        if (findViewById<TextView>(R.id.myMessageCount).visibility != View.GONE && ev?.action == MotionEvent.ACTION_DOWN) {
            findViewById<TextView>(R.id.myMessageCount).isVisible = false
        }
        return super.dispatchTouchEvent(ev)
    }
}
