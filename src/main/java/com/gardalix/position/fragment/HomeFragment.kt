/*
 * Shows the home screen's friend list and its new-message banner, and routes taps to the
 * add-friend, message, settings and track screens. Friend rows come from the activity-scoped
 * HomeViewModel: a request is made when the logged-in user appears, on pull-to-refresh and on
 * every resume, and the spinner turned on for it goes off when userDataModel emits. Location
 * updates are written into HomeViewModel.myselfUserBean and the first row is redrawn. On resume,
 * two callbacks set the message-icon pulse and the friend-request banner, which can be dragged
 * away or tapped.
 */
package com.gardalix.position.fragment

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gardalix.position.R
import com.gardalix.position.activity.AddFriendsActivity
import com.gardalix.position.activity.FriendTrackActivity
import com.gardalix.position.activity.FriendsSettingActivity
import com.gardalix.position.activity.MessageActivity
import com.gardalix.position.activity.PreviewFriendTrackActivity
import com.gardalix.position.activity.RailAddressActivity
import com.gardalix.position.adapter.FriendAdapter
import com.gardalix.position.model.HomeActivityViewModel
import com.gardalix.position.model.HomeViewModel
import com.gardalix.position.model.MessageViewModel
import com.gardalix.position.service.LocationUpdateService
import com.gardalix.position.toSeeFriendTrack
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.absoluteValue

class HomeFragment : Fragment(R.layout.fragment_home_new) {

    /**
     * Scoped to the activity, so the same instance is shared with anything else that asks the
     * activity's ViewModelProvider for HomeViewModel.
     */
    private val homeViewModel: HomeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }

    /**
     * Scoped to this fragment, but built with the activity passed to its constructor.
     */
    private val homeActivityViewModel: HomeActivityViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                // Reflection needs a public constructor taking exactly ComponentActivity; without
                // one, getConstructor throws NoSuchMethodException the first time this property is
                // read.
                return modelClass.getConstructor(ComponentActivity::class.java)
                    .newInstance(requireActivity()) as T
            }
        })
            .get(HomeActivityViewModel::class.java)
    }

    /**
     * Starts empty; setData replaces the rows whenever userDataModel emits.
     */
    private var friendAdapter = FriendAdapter(emptyList())

    private val loadingDialog by lazy { LoadingDialog(requireContext()) }

    /**
     * Produces the create_time string stored on myselfUserBean for each location update.
     */
    private val simpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) }

    /**
     * Loaded once and reused; onResume sets REVERSE again before each start.
     */
    private val newMsgAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg)
            .apply {
                repeatMode = Animation.REVERSE
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A logged-in user triggers a friend request and shows the spinner; a null user or null
        // user_id clears the view model's data instead.
        UserInfo2.observe(viewLifecycleOwner) {
            val userId = it?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    true
            } else {
                homeViewModel.resetData()
            }
        }

        val userDataModel = HomeViewModel.userDataModel
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).adapter = friendAdapter
        // The spinner turned on for any friend request is turned off here, and a null list is
        // shown as no rows.
        userDataModel.observe(viewLifecycleOwner) { list ->
            friendAdapter.setData(list ?: emptyList())
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        // Null locations are ignored; otherwise myselfUserBean is changed in place and only
        // adapter position 0 is redrawn, so the update shows only if that row reads
        // myselfUserBean.
        LocationUpdateService.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            HomeViewModel.myselfUserBean.apply {
                // With no logged-in user, user_id becomes 0.
                user_id = UserInfo2.userInfo?.user_id ?: 0
                longitude = it.longitude.toString()
                latitude = it.latitude.toString()
                create_time = simpleDateFormat.format(System.currentTimeMillis())
                place_str = it.address
            }
            friendAdapter.notifyItemChanged(0)
        }
        initListener()
        // Clears the list until userDataModel delivers data.
        friendAdapter.setData(emptyList())
    }

    private fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.addFriendEn).setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // Forwards to addFriendEn's listener, so both views open the same screen from one place.
        requireView().findViewById<ImageView>(R.id.addFriendEn2).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.addFriendEn).performClick()
        }
        requireView().findViewById<RelativeLayout>(R.id.message).setOnClickListener {
            startActivity(Intent(requireContext(), MessageActivity::class.java))
        }
        // A banner click opens the message screen by clicking the message view.
        requireView().findViewById<ConstraintLayout>(R.id.newMsg)
            .setOnClickListener {
                requireView().findViewById<RelativeLayout>(R.id.message).performClick()
            }
        // With no user id there is no request to wait for, so the spinner is switched off at once.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            val userId = UserInfo2.userInfo?.user_id
            if (userId != null) {
                homeViewModel.requestFriendData(userId)
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing =
                    false
            }
        }
        requireView().findViewById<LinearLayout>(R.id.homeAddFriendBtn).setOnClickListener {
            // Only this button records the statistics event before opening the add-friend screen.
            clickStatistics("20001_addfriends")
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // The user id is only checked for presence; the intent carries the value the adapter
        // passes in.
        friendAdapter.settingAction = setSettingAction@{
            val id = UserInfo2.userInfo?.user_id
            if (id == null) {
                toast("获取用户id失败")
                return@setSettingAction
            }
            startActivity(
                FriendsSettingActivity.getIntent(
                    requireContext(),
                    it
                )
            )
        }
        friendAdapter.itemAction = {
            requireActivity().toSeeFriendTrack(it)
        }
        friendAdapter.placeReminderAction = {
            startActivity(RailAddressActivity.getIntent(requireContext(), it))
        }
        // Opens the track screen for the current user with a fixed label and the last place and
        // time stored in myselfUserBean, using an empty place when it is null; when no user is
        // logged in, the login dialog is shown.
        friendAdapter.myselfAction = {
            val userInfo = UserInfo2.userInfo
            if (userInfo != null) {
                startActivity(
                    FriendTrackActivity.getIntent(
                        requireContext(), FriendTrackActivity.FriendInfo(
                            userInfo.user_id,
                            "我自己",
                            userInfo.user_mobile,
                            HomeViewModel.myselfUserBean.place_str ?: "",
                            HomeViewModel.myselfUserBean.create_time
                        )
                    )
                )
            } else {
                homeActivityViewModel.showLoginDialog()
            }
        }
        friendAdapter.tryUseAction = {
            startActivity(Intent(requireContext(), PreviewFriendTrackActivity::class.java))
        }

        // The new-message banner can be dragged; dropping it right or up hides it,
        // a short touch without much movement counts as a click.
        var downX = 0f
        // Shared by the banner's touch callbacks; reset on each ACTION_DOWN.
        var downY = 0f
        var sumX = 0f
        var sumY = 0f
        requireView().findViewById<ConstraintLayout>(R.id.newMsg).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    sumX = 0f
                    sumY = 0f
                }
                // Offsets are measured from the previous event, not the first touch, and sumX/sumY
                // add up the total path length on each axis. Moving from (100,200) to (110,203)
                // gives offsets 10 and 3, so only translationX grows by 10 while sumX becomes 10
                // and sumY 3.
                MotionEvent.ACTION_MOVE -> {
                    val offsetX = event.rawX - downX
                    val offsetY = event.rawY - downY
                    sumX += offsetX.absoluteValue
                    sumY += offsetY.absoluteValue
                    downX = event.rawX
                    downY = event.rawY
                    // Only the dominant axis of each step moves the banner, so a diagonal drag
                    // moves it in one direction at a time.
                    if (offsetX.absoluteValue > offsetY.absoluteValue) {
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX += offsetX
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY += offsetY
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val transX = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX
                    val transY = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY
                    // Translation up to 8 px in both axes never hides the banner. Beyond that, it
                    // hides when the drag is mostly rightward or mostly upward: transX 20 and
                    // transY -5 hides it, while transX -20 leaves it shown.
                    if (transX.absoluteValue > 8 || transY.absoluteValue > 8) {
                        if (transX > 0 && transX.absoluteValue > transY.absoluteValue) {
                            requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                        } else if (transY < 0 && transY.absoluteValue > transX.absoluteValue) {
                            requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                        }
                    }
                    // The banner always snaps back to its layout position, whether or not it was
                    // hidden.
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX = 0f
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY = 0f
                    // A click is judged by total path length, not end position: moving 5 px right
                    // then 5 px left gives sumX 10, which still counts as a click.
                    if (sumX < 15 && sumY < 15) {
                        v.performClick()
                    }
                }
            }
            // Every event is consumed, so the banner's click listener runs only through
            // performClick above.
            true
        }
        // When a touch on the refresh layout ends, the same drop rule is applied to the banner's
        // current translation, and the banner is reset.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    val transX = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX
                    val transY = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY
                    if (transX.absoluteValue > 8 || transY.absoluteValue > 8) {
                        if (transX > 0 && transX.absoluteValue > transY.absoluteValue) {
                            requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                        } else if (transY < 0 && transY.absoluteValue > transX.absoluteValue) {
                            requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                        }
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX = 0f
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY = 0f
                }
            }
            // Returning false leaves the event to the refresh layout's own handling, so
            // pull-to-refresh keeps working.
            false
        }
    }

    /**
     * Each resume repeats the friend request and both message checks, so the screen is refreshed
     * after returning from other activities.
     */
    override fun onResume() {
        super.onResume()
        val userId = UserInfo2.userInfo?.user_id
        if (userId != null) {
            homeViewModel.requestFriendData(userId)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true

            // The boolean marks the message view as selected and either starts the icon pulse or
            // clears it.
            MessageViewModel.getNewMessageShow(userId) {
                // Returns without changes when the message view cannot be found.
                requireView().findViewById<RelativeLayout>(R.id.message) ?: return@getNewMessageShow
                requireView().findViewById<RelativeLayout>(R.id.message)?.isSelected = it
                if (it) {
                    newMsgAnimation.repeatMode = Animation.REVERSE
                    requireView().findViewById<ImageView>(R.id.msgIcon)
                        ?.startAnimation(newMsgAnimation)
                } else {
                    requireView().findViewById<ImageView>(R.id.msgIcon)?.clearAnimation()
                }
            }

            // The banner is shown only when both a new message is flagged and a bean is present;
            // every other result hides it.
            homeViewModel.pullNewMsg(userId) { newMsg, messageBean ->
                if (newMsg && messageBean != null) {
                    // Rebound on each result, so ignoring always passes the most recent
                    // messageBean to putIgnoreMsg and hides the banner.
                    requireView().findViewById<TextView>(R.id.ignoreMsg)?.setOnClickListener {
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg)?.visibility =
                            View.GONE
                        homeViewModel.putIgnoreMsg(messageBean)
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg)?.visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.msgContent)?.text =
                        "${messageBean.sendout_phone}请求添加你为好友"
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg)?.visibility =
                        View.GONE
                }
            }
        } else {
            // With no user id the spinner is set and immediately cleared, leaving it off.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh) ?: return
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
        }
    }
}
