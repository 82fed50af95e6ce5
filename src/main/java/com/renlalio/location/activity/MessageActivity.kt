/*
 * Hosts a four-tab message pager, with one MessageFragment per MessageType and a badge showing the
 * new-friend count. onCreate wires the pager and tabs, records the user id from UserInfo2 and
 * feeds the badge from MessageViewModel.newFriendsLiveData. onResume asks for login through
 * HomeActivityViewModel when no user id has been recorded. Any touch-down, or the read button,
 * hides the badge.
 */
package com.renlalio.location.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.fragment.MessageFragment
import com.renlalio.location.fragment.MessageFragment.MessageType
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.MessageViewModel
import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : AppCompatActivity(R.layout.activity_message) {

    // Only the UserInfo2 observer writes this field. It stays null until that observer delivers a
    // user, and null is what makes onResume show the login prompt.
    private var userId: Int? = null

    private val messageViewModel: MessageViewModel by lazy {
        ViewModelProvider(this).get(MessageViewModel::class.java)
    }

    private val homeViewModel: HomeActivityViewModel by lazy {
        // The factory builds the view model by reflection through a constructor that takes a
        // ComponentActivity, so HomeActivityViewModel must declare one. Because the property is
        // lazy, the view model is created only the first time onResume needs the login dialog.
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java)
                    .newInstance(this@MessageActivity)
            }
        }).get(HomeActivityViewModel::class.java)
    }

    // Fragment order matches tabText order, so pager position i gets tabText[i] as its label.
    private val fragments: Array<Fragment> by lazy {
        arrayOf(
            MessageFragment.newInstance(MessageType.all),
            MessageFragment.newInstance(MessageType.didian),
            MessageFragment.newInstance(MessageType.friends),
            MessageFragment.newInstance(MessageType.urgent),
        )
    }

    private val tabText: Array<String> by lazy {
        arrayOf("全部", "地点提醒", "好友申请", "紧急消息")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        UserInfo2.observe(this) {
            userId = it?.user_id
        }

        viewPager.adapter =
            object : FragmentPagerAdapter(
                supportFragmentManager,
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
            ) {
                override fun getCount(): Int {
                    return fragments.size
                }

                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }

            }
        tabLayout.setupWithViewPager(viewPager)
        // setupWithViewPager creates one tab per page, four here, which keeps the tabText indexes
        // in range. Each custom view is inflated without attaching it to the parent and then set
        // on its tab.
        repeat(tabLayout.tabCount) { i ->
            val tab = tabLayout.getTabAt(i)
            val tabView = LayoutInflater.from(this)
                .inflate(R.layout.item_message_tab, tabLayout, false)
            tab?.customView = tabView
            tabView.findViewById<TextView>(R.id.tabText).text = tabText[i]

        }
        initListener()
        MessageViewModel.newFriendsLiveData.observe(this) {
            // A count of 3 shows the badge reading 3, while null, zero or a negative count hides
            // it.
            if (it != null && it > 0) {
                myMessageCount.visibility = View.VISIBLE
                myMessageCount.text = it.toString()
            } else {
                myMessageCount.visibility = View.GONE
            }
        }
    }

    private fun initListener() {
        goBack.setOnClickListener {
            finish()
        }
        read.setOnClickListener {
            // Only the badge view is hidden. The live data value stays the same, so the next
            // positive emission shows the badge again.
            myMessageCount.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        if (userId == null) {
            homeViewModel.showLoginDialog()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Any finger-down anywhere on the screen hides a visible badge, and the event is still
        // passed on as usual.
        if (myMessageCount.visibility != View.GONE) {
            if (ev?.action == MotionEvent.ACTION_DOWN) {
                myMessageCount.visibility = View.GONE
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
