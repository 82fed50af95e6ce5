/*
 * Hosts the home screen's friend list and keeps it in step with login state, periodic location
 * fixes and new-message checks. HomeViewModel is scoped to the activity and fetches friend data.
 * Each fetch turns the SwipeRefreshLayout spinner on, and the userDataModel observer turns it off
 * when the list arrives. Location fixes overwrite the shared myselfUserBean and redraw adapter row
 * 0. onResume re-runs the friend, message-icon and friend-request queries on every return to the
 * screen. A draggable newMsg banner can be dismissed by a right or upward swipe, or opened by a
 * tap.
 */
package com.renlalio.location.fragment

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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.FriendsSettingActivity
import com.renlalio.location.activity.MessageActivity
import com.renlalio.location.activity.PreviewFriendTrackActivity
import com.renlalio.location.activity.RailAddressActivity
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.abs

class HomeFragment : Fragment(R.layout.fragment_home_new) {

    /**
     * Scoped to the activity, so it is shared with any other component that asks the activity for
     * HomeViewModel.
     */
    private val homeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }

    /**
     * Scoped to this fragment. The factory ignores modelClass and always builds
     * HomeActivityViewModel around the host activity.
     */
    private val homeViewModel2 by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return HomeActivityViewModel(requireActivity()) as T
            }
        }).get(HomeActivityViewModel::class.java)
    }

    private var friendAdapter = FriendAdapter(emptyList())

    private val loadingDialog by lazy {
        LoadingDialog(requireContext())
    }

    /**
     * The 24-hour pattern yields 19-character timestamps; the fixed locale keeps the digits and
     * layout independent of device settings.
     */
    private val simpleDateFormat: SimpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) }

    /**
     * Loaded on first use; REVERSE makes each repeat play backwards, so any repeats defined in the
     * resource pulse the icon.
     */
    private val newMsgAnimation by lazy {
        AnimationUtils.loadAnimation(requireContext(), R.anim.set_new_msg).apply {
            repeatMode = Animation.REVERSE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner so the observer stops with the view. A user id starts a
        // friend fetch and shows the spinner; no id clears the model's data.
        UserInfo2.observe(viewLifecycleOwner) {
            if (it?.user_id != null) {
                homeViewModel.requestFriendData(it.user_id)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            } else {
                homeViewModel.resetData()
            }
        }

        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).adapter = friendAdapter

        // Completes the request started on login, refresh or resume: a null list becomes empty and
        // the spinner stops.
        HomeViewModel.userDataModel.observe(viewLifecycleOwner) {
            friendAdapter.setData(it ?: emptyList())
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
        // Each fix rewrites the fields of myselfUserBean in place rather than replacing the
        // object.
        LocationUpdateService.observe(viewLifecycleOwner) {
            it?.let {
                //更新位置
                HomeViewModel.myselfUserBean.apply {
                    // Falls back to 0 when no user is logged in.
                    user_id = UserInfo2.userInfo?.user_id ?: 0
                    longitude = it.longitude.toString()
                    latitude = it.latitude.toString()
                    val currentTime = System.currentTimeMillis()
                    create_time = simpleDateFormat.format(currentTime)
                    place_str = it.address.address
                }
                // Only adapter position 0 is redrawn after myselfUserBean changes; other rows keep
                // their bound data.
                friendAdapter.notifyItemChanged(0)
            }
        }
        initListener()

        // Empties the list at creation; later userDataModel emissions replace it.
        friendAdapter.setData(emptyList())
    }

    private fun initListener() {
        requireView().findViewById<LinearLayout>(R.id.addFriendEn).setOnClickListener {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }
        // Forwards through performClick so both views share the one destination set on
        // addFriendEn.
        requireView().findViewById<ImageView>(R.id.addFriendEn2).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.addFriendEn).performClick()
        }
        requireView().findViewById<RelativeLayout>(R.id.message).setOnClickListener {
            startActivity(Intent(requireContext(), MessageActivity::class.java))
        }

        // Because the touch listener below returns true, this click runs only through
        // v.performClick in its ACTION_UP branch.
        requireView().findViewById<ConstraintLayout>(R.id.newMsg).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.message).performClick()
        }

        // With no user id there is nothing to fetch, so the spinner the gesture started is stopped
        // at once.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            val userInfo = UserInfo2.userInfo

            if (userInfo?.user_id != null) {
                //好友位置数据刷新
                homeViewModel.requestFriendData(userInfo.user_id)
            } else {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
        }

        requireView().findViewById<LinearLayout>(R.id.homeAddFriendBtn).setOnClickListener {
            // Records the statistics event before navigating.
            clickStatistics("20001_addfriends")
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // Aborts with a toast when no user id is available; otherwise opens settings for the item
        // the adapter passes in.
        friendAdapter.setSettingAction {
            val userInfo = UserInfo2.userInfo
            if (userInfo?.user_id == null) {
                toast("获取用户id失败")
                return@setSettingAction
            }
            startActivity(FriendsSettingActivity.getIntent(requireContext(),it))
        }

        friendAdapter.setItemAction {
            toSeeFriendTrack(requireActivity(), it)
        }

        friendAdapter.setPlaceReminderAction {
            startActivity(RailAddressActivity.getIntent(requireContext(),it))
        }

        // Builds FriendInfo from the logged-in user plus the cached myselfUserBean location, using
        // an empty place when none is known; without a user it shows the login dialog.
        friendAdapter.setMyselfAction {
            val userInfo = UserInfo2.userInfo
            if (userInfo != null) {
                val friendInfo = FriendTrackActivity.FriendInfo(
                    userInfo.user_id,
                    "我自己",
                    userInfo.user_mobile,
                    HomeViewModel.myselfUserBean.place_str ?: "",
                    HomeViewModel.myselfUserBean.create_time
                )
                startActivity(FriendTrackActivity.getIntent(requireContext(), friendInfo))
            } else {
                homeViewModel2.showLoginDialog()
            }
        }

        friendAdapter.setTryUseAction { startActivity(Intent(requireContext(), PreviewFriendTrackActivity::class.java)) }

        // Captured by the touch lambda, so they persist between events of one gesture and are
        // reset on each ACTION_DOWN.
        var lastX = 0f
        var lastY = 0f
        var sumDx = 0f
        var sumDy = 0f
        requireView().findViewById<ConstraintLayout>(R.id.newMsg).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    sumDx = 0f
                    sumDy = 0f
                }
                // Each move shifts the banner along only its dominant axis, while sumDx and sumDy
                // total the absolute travel. Example: moves of (12,3) then (4,-9) add 12 to
                // translationX and -9 to translationY, giving sums 16 and 12.
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - lastX
                    val dy = event.rawY - lastY

                    sumDx += abs(dx)
                    sumDy += abs(dy)

                    lastX = event.rawX
                    lastY = event.rawY

                    if (abs(dx) > abs(dy)) {
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX += dx
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY += dy
                    }
                }
                MotionEvent.ACTION_UP -> {
                    val dx = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX
                    val dy = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY
                    // With translationX 12 and translationY 2, the gesture counts as a swipe; dx
                    // is positive and larger, so the banner is hidden. A translationY of -10 with
                    // translationX 3 hides it as an upward swipe.
                    if (abs(dx) > 8 || abs(dy) > 8) {
                        //确定为滑动事件
                        if (dx > 0f && abs(dx) > abs(dy)) {
                            //确定为向右滑动
                            requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                        } else if (dy < 0f && abs(dy) > abs(dx)) {
                            //确定为向上滑动
                            requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                        }
                    }
                    // Translation is reset on every release, so the banner snaps back whether or
                    // not it was hidden.
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX = 0f
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY = 0f
                    // Total travel under 15 on both axes counts as a tap. A small swipe such as
                    // (12,3) can both hide the banner and click it.
                    if (sumDx < 15 && sumDy < 15) {
                        v.performClick()
                    }
                }
            }
            // Consumes every event so this view keeps receiving the MOVE and UP stream.
            true
        }

        // Applies the same release rule to the banner's translation, then returns false so the
        // refresh layout still handles the event itself.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val dx = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX
                val dy = requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY
                if (abs(dx) > 8 || abs(dy) > 8) {
                    //确定为滑动事件
                    if (dx > 0f && abs(dx) > abs(dy)) {
                        //确定为向右滑动
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                    } else if (dy < 0f && abs(dy) > abs(dx)) {
                        //确定为向上滑动
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg).visibility = View.GONE
                    }
                }
                requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationX = 0f
                requireView().findViewById<ConstraintLayout>(R.id.newMsg).translationY = 0f
            }
            false//继续传递事件
        }
    }

    override fun onResume() {
        super.onResume()

        val userInfo = UserInfo2.userInfo
        if (userInfo?.user_id != null) {
            //好友位置数据请求
            homeViewModel.requestFriendData(userInfo.user_id)
            // Shows the spinner until userDataModel delivers the result.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            //亮暗消息图标
            MessageViewModel.getNewMessageShow(userInfo.user_id) {
                requireView().findViewById<RelativeLayout>(R.id.message) ?: return@getNewMessageShow
                requireView().findViewById<RelativeLayout>(R.id.message)?.isSelected = it
                if (it) {
                    newMsgAnimation.repeatMode = Animation.REVERSE
                    requireView().findViewById<ImageView>(R.id.msgIcon)?.startAnimation(newMsgAnimation)
                } else {
                    requireView().findViewById<ImageView>(R.id.msgIcon)?.clearAnimation()
                }
            }
            //新msg问询，红点
            homeViewModel.pullNewMsg(userInfo.user_id) { state, data ->
                if (state && data != null) {
                    requireView().findViewById<TextView>(R.id.ignoreMsg)?.setOnClickListener {
                        requireView().findViewById<ConstraintLayout>(R.id.newMsg)?.visibility = View.GONE
                        homeViewModel.putIgnoreMsg(data)
                    }
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg)?.visibility = View.VISIBLE
                    // The banner text is the sender's phone followed by a fixed suffix.
                    requireView().findViewById<TextView>(R.id.msgContent)?.text = data.sendout_phone + "请求添加你为好友"
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.newMsg)?.visibility = View.GONE
                }
            }
        } else {
            // Setting true then false leaves the spinner stopped when no user is logged in.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
        }
    }
}
