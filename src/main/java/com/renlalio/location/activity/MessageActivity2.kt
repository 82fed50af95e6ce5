/*
 * Shows a tabbed message screen: a ViewPager holds four MessageFragment pages, each with a custom
 * tab label, and a badge shows the new-friend-request count from MessageViewModel. The signed-in
 * user id is tracked through UserInfo2, and onResume asks HomeActivityViewModel to show a login
 * dialog while that id is still null. The badge hides on any first touch of the screen, on the
 * read button, or when the count is null or zero.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.fragment.MessageFragment
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.MessageViewModel
import kotlinx.android.synthetic.main.activity_message2.*

class MessageActivity2 : AppCompatActivity(R.layout.activity_message2) {

    private val messageViewModel:MessageViewModel by lazy {
        ViewModelProvider(this).get(MessageViewModel::class.java)
    }

    private val homeViewModel:HomeActivityViewModel by lazy {
        ViewModelProvider(this,object  : ViewModelProvider.Factory{
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                // The factory builds the view model by reflection through a constructor taking a
                // single ComponentActivity; if HomeActivityViewModel has no such constructor, the
                // first access throws.
                return modelClass.getConstructor(ComponentActivity::class.java).newInstance(this@MessageActivity2)
            }
        }).get(HomeActivityViewModel::class.java)
    }

    private val fragments by lazy {
        arrayOf<Fragment>(
            MessageFragment.newInstance(MessageFragment.MessageType.all),
            MessageFragment.newInstance(MessageFragment.MessageType.didian),
            MessageFragment.newInstance(MessageFragment.MessageType.friends),
            MessageFragment.newInstance(MessageFragment.MessageType.urgent)
        )
    }

    private val tabText by lazy {
     // The labels follow the same order as fragments and are read by the same index in onCreate,
     // so both arrays must keep the same length and order.
     arrayOf("全部","地点提醒","好友申请","紧急消息")
    }
    // Stays null until UserInfo2 delivers a user with an id; onResume treats null as signed out.
    private var userId:Int ? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        UserInfo2.observe(this, Observer {
            userId = it?.user_id
        })
        // With this behavior, only the page on screen reaches the resumed state. The other pages
        // are limited to started.
        viewPager.adapter = object :FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT){
            override fun getCount(): Int {
               return fragments.size
            }

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }


        }

        tabLayout.setupWithViewPager(viewPager)
        // setupWithViewPager creates one tab per adapter page, so tabCount is four here, and
        // tabText[i] is the label for fragments[i].
        for(i in 0 until tabLayout.tabCount){
            val tab = tabLayout.getTabAt(i)
            val tabView = LayoutInflater.from(this).inflate(R.layout.item_message_tab,tabLayout,false)
            tab?.customView = tabView
            tabView.findViewById<TextView>(R.id.tabText).text = tabText[i]
        }

        initListener()
        MessageViewModel.getNewFriendsLiveData().observe(this, Observer {
            // A count of 3 shows the badge with "3"; a null or 0 count hides it.
            if(it != null && it > 0){
                myMessageCount.visibility = View.VISIBLE
                myMessageCount.text = it.toString()
            }else{
                myMessageCount.visibility = View.GONE
            }
        })
    }



    private fun initListener(){
        goBack.setOnClickListener {
            finish()
        }
        read.setOnClickListener {
            // This only hides the badge; the count in the live data is left as it is.
            myMessageCount.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        if(userId == null){
            homeViewModel.showLoginDialog()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // While the badge is visible, any ACTION_DOWN anywhere on the screen hides it. The event
        // is still passed on to super, so touches work as usual.
        if(myMessageCount.visibility != View.GONE){
            ev?.let {
                if(ev.action  == MotionEvent.ACTION_DOWN){
                    myMessageCount.visibility = View.GONE
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
