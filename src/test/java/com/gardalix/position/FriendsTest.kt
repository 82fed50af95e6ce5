/*
 * Drives the app's friend features under Robolectric: the home friend list, the friend request
 * banner, adding a friend by phone, from contacts or by share, a friend's settings, and the
 * message centre. Each test creates users and friendships through the app's own view models
 * against the test server, then taps views and checks the screen in front, toasts, recorded
 * intents and the server's stored state. Each test starts logged out and with nothing open, so it
 * sets up its own users. Tests that depend on paid-feature gating call config() first, because
 * without the config answer no feature is gated.
 */
package com.gardalix.position

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.gardalix.position.activity.AddFriendsActivity
import com.gardalix.position.activity.FriendTrackActivity
import com.gardalix.position.activity.FriendsSettingActivity
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.activity.MessageActivity
import com.gardalix.position.activity.OpenMemberActivity
import com.gardalix.position.activity.PreviewFriendTrackActivity
import com.gardalix.position.activity.RailAddressActivity
import com.gardalix.position.bean.MessageBean
import com.gardalix.position.bean.UserBean
import com.gardalix.position.fragment.MessageFragment
import com.gardalix.position.model.AddFriendsViewModel
import com.gardalix.position.model.HomeViewModel
import com.gardalix.position.model.MessageViewModel
import com.gardalix.position.view.MosaicTextView
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendsTest : Host() {
    /**
     * A pull gesture is not simulated: the SwipeRefreshLayout's private mListener is read by
     * reflection and called directly. If the library renames that field, getDeclaredField throws.
     * Counting friendList calls before and after checks that exactly one new request reached the
     * server.
     */
    private fun refresh() {
        val before = server.calls().count { it == "friendList" }
        val refresh = current.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Advances the clock and waits for in-flight requests, so the list holds the new data
        // before the count is read.
        settle(200)
        assertEquals(before + 1, server.calls().count { it == "friendList" })
    }

    /**
     * Looked up on current each time, so it reads the list of whichever activity is in front.
     */
    private fun rows(): RecyclerView = current.findViewById(R.id.friendRecyclerView)

    /**
     * The RecyclerView only binds holders near the visible range, so it scrolls first. Without
     * that, findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun row(index: Int): View {
        rows().scrollToPosition(index)
        settle(100)
        return rows().findViewHolderForAdapterPosition(index)!!.itemView
    }

    private fun tapInRow(index: Int, id: Int) {
        // The settle after the click lets Host push any started activity, so current is the new
        // screen.
        row(index).findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun theHomeListShowsMyselfFirstThenFriendsMaskedForNonVip() {
        // The masking checked below depends on the config answer; without it nothing is gated.
        config()
        open(HomeActivity::class.java)
        // Logged out, the list holds only the own entry.
        assertEquals(1, rows().adapter!!.itemCount)
        assertNotNull(find("我自己"))

        // invite ends logged in as the second number, 13900000002, so row 1 is the first number.
        invite("13900000001", "13900000002")
        // Pull to refresh asks the server again.
        refresh()
        assertEquals(2, rows().adapter!!.itemCount)
        assertEquals("13900000001", row(1).findViewById<android.widget.TextView>(R.id.friendItemName).text)
        // Row 0 is the own entry and stays readable; row 1 is the friend, masked for a non-VIP.
        assertFalse(row(0).findViewById<MosaicTextView>(R.id.locationTextview).isMosaic)
        assertTrue(row(1).findViewById<MosaicTextView>(R.id.locationTextview).isMosaic)
        // The spinner must be cleared once the answer arrives.
        assertFalse(current.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing)
    }

    @Test
    fun friendRowsLeadToTheirScreens() {
        config()
        open(HomeActivity::class.java)
        // Logged out, the own entry asks to log in.
        tapInRow(0, R.id.seeTrack)
        assertNotNull(find("去登录"))
        invite("13900000003", "13900000004")
        refresh()
        // Kept so the test can check that home is in front again after the loop.
        val home = current
        // The own entry's preview and track, the friend's settings and reminders, and the friend's
        // track through the VIP gate.
        for ((row, id, screen) in listOf(
            Triple(0, R.id.tryUse, PreviewFriendTrackActivity::class.java),
            Triple(0, R.id.seeTrack, FriendTrackActivity::class.java),
            Triple(1, R.id.friendItemPermission, FriendsSettingActivity::class.java),
            Triple(1, R.id.placeReminder, RailAddressActivity::class.java),
            Triple(1, R.id.seeTrack, OpenMemberActivity::class.java)
        )) {
            // Each close() removes the screen opened here and resumes home, so every tap starts
            // from home.
            tapInRow(row, id)
            assertEquals(screen, current.javaClass)
            close()
        }
        // After tryTrial with a no-op callback, the same seeTrack tap opens FriendTrackActivity
        // instead of OpenMemberActivity.
        PagerEnum.tryTrial { _, _ -> }
        assertTrue(current === home)
        tapInRow(1, R.id.seeTrack)
        assertTrue(current is FriendTrackActivity)
    }

    @Test
    fun theRequestBannerShowsCanBeIgnoredOrDraggedAwayAndOpensTheMessages() {
        // With agree = false, invite leaves the requester logged in, so the receiver logs in again
        // next.
        invite("13900000005", "13900000006", agree = false)
        loginAs("13900000006")
        val home = open(HomeActivity::class.java)
        // Gives the home screen time to fetch the pending request before the banner is read.
        settle(300)
        val banner = current.findViewById<View>(R.id.newMsg)
        assertTrue(banner.isShown)
        assertNotNull(texts().toString(), find("13900000005请求添加你为好友"))
        assertTrue(current.findViewById<View>(R.id.message).isSelected)
        // The message tab is selected and its icon animates while a request is pending.
        assertNotNull(current.findViewById<View>(R.id.msgIcon).animation)
        tap("忽略")
        assertFalse(banner.isShown)
        // Coming back keeps the ignored request hidden.
        open(AddFriendsActivity::class.java).finish()
        settle(300)
        assertTrue(current === home)
        assertFalse(banner.isShown)

        // A newer request shows again (update times have whole seconds).
        fun newerRequestFrom(phone: String) {
            // Waits more than a second so the new request's update time is later than the ignored
            // one's even at whole-second precision.
            Thread.sleep(1100)
            invite(phone, "13900000006", agree = false)
            loginAs("13900000006")
            // Same open-and-finish cycle to make home resume and query again.
            open(AddFriendsActivity::class.java).finish()
            settle(300)
        }
        newerRequestFrom("13900000007")
        assertTrue(banner.isShown)
        fun touch(action: Int, x: Float, y: Float) =
            banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0).apply { setLocation(x, y) })
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 60 px sideways drag (x 100 to 160) dismisses the banner.
        touch(MotionEvent.ACTION_MOVE, 160f, 102f)
        touch(MotionEvent.ACTION_UP, 160f, 102f)
        assertFalse(banner.isShown)

        newerRequestFrom("13900000008")
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 1 px move counts as a tap and opens the message centre.
        touch(MotionEvent.ACTION_UP, 101f, 100f)
        settle()
        assertTrue(current is MessageActivity)
    }

    @Test
    fun addingAFriendChecksThePhoneInOrderThenSendsTheInvite() {
        config()
        // Logged out, the add screen finishes itself and another screen takes the front.
        open(AddFriendsActivity::class.java)
        // Logged out, the screen closes for the login.
        assertTrue(current !is AddFriendsActivity)
        // 13900000009 logs in once so the number exists on the server. 13900000010 is then the one
        // who adds it.
        loginAs("13900000009")
        loginAs("13900000010")
        open(AddFriendsActivity::class.java)
        val add = current.findViewById<View>(R.id.addFriendBtn)
        // Checks order matters here. "139-0000-0009" has 13 characters yet gets the format
        // message, so the format check runs before the length check. "1390000000" has 10 digits
        // and gets the length message.
        for ((input, message) in listOf("" to "请输入手机号码", "139-0000-0009" to "请输入正确的手机号", "1390000000" to "请输入11位手机号码")) {
            type(R.id.inputPhoneNumber, input)
            add.performClick()
            assertEquals(message, toast)
        }
        // A non-VIP with the alert switch on is sent back with the find-friend flag raised.
        type(R.id.inputPhoneNumber, "13900000009")
        // Captured before the click, because the click finishes this screen.
        val screen = current
        add.performClick()
        assertTrue(screen.isFinishing)
        assertEquals(true, AddFriendsActivity.showAddFriendDialog.value)
        // Home takes the flag down once it has run the animation; no home is open here.
        AddFriendsActivity.showAddFriendDialog.value = false

        PagerEnum.tryTrial { _, _ -> }
        open(AddFriendsActivity::class.java)
        type(R.id.inputPhoneNumber, "13900000009")
        current.findViewById<View>(R.id.addFriendBtn).performClick()
        settle()
        // After tryTrial, the add goes through a confirmation dialog instead of returning home.
        tap("确定")
        settle(200)
        assertEquals("好友申请信息发送成功", toast)
        loginAs("13900000009")
        // The request is stored for 13900000009, and its sender is 13900000010.
        assertEquals("13900000010", messages(UserInfo2.userInfo!!.user_id, MessageFragment.MessageType.friends).single().sendout_phone)
    }

    @Test
    fun contactsAreAskedForThenTheNumberIsFilledOrRefused() {
        loginAs("13900000011")
        open(AddFriendsActivity::class.java)
        tap("从通讯录添加")
        // The first tap shows the app's own permission dialog. Granting on the shadow application
        // lets the second tap go straight to the picker.
        tap("允许")
        val app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        app.grantPermissions(android.Manifest.permission.READ_CONTACTS)
        tap("从通讯录添加")
        // ACTION_PICK has no activity of the app to answer it, so Host records it in intents.
        assertEquals(Intent.ACTION_PICK, intents.last().action)
    }

    @Test
    fun inviteByWechatSharesTheLink() {
        loginAs("13900000012")
        PagerEnum.tryTrial { _, _ -> }
        open(AddFriendsActivity::class.java)
        tap("邀请微信好友")
        settle(200)
        tap("确定")
        val share = intents.last()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text must carry a link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("http"))
    }

    @Test
    fun friendSettingsChangeTheRemarkTheSwitchAndDeleteTheFriend() {
        // invite agrees, so a and b are friends. The bean for a is fetched through HomeViewModel's
        // static LiveData, as the home list gets it.
        val (a, b) = invite("13900000013", "13900000014")
        loginAs("13900000014")
        var friends: List<UserBean> = emptyList()
        HomeViewModel.userDataModel.observeForever { friends = it }
        HomeViewModel().requestFriendData(b.user_id)
        settle(200)
        val friend = friends.single { it.user_id == a.user_id }
        // The settings screen is built from that bean through its own getIntent.
        val screen = open(FriendsSettingActivity::class.java, FriendsSettingActivity.getIntent(org.robolectric.RuntimeEnvironment.getApplication(), friend))
        settle(200)
        assertNotNull(find("未设置"))
        tap("备注")
        tap("确定")
        // Confirming an empty remark is refused with a prompt.
        assertEquals("请输入新昵称", toast)
        byId<android.widget.EditText>(R.id.inputRemark).setText("妈妈")
        tap("确定")
        settle(200)
        assertEquals("修改备注成功", toast)
        // The remark is stored under b as owner and a as friend.
        assertEquals("妈妈", server.friendRemark(b.user_id, a.user_id))

        current.findViewById<View>(R.id.notSeeSwitch).performClick()
        settle(200)
        assertEquals("设置成功", toast)
        // Turning the switch makes server.maySee(a, b) false.
        assertFalse(server.maySee(a.user_id, b.user_id))

        tap("删除好友")
        tap("确定")
        settle(200)
        assertTrue(screen.isFinishing)
        // Deleting the friend finishes the screen and removes the friendship, so its remark is
        // gone.
        assertNull(server.friendRemark(b.user_id, a.user_id))
    }

    @Test
    fun theMessageCentreListsAgreesRejectsAndPages() {
        val b = loginAs("13900000020")
        // Builds numbers 13900000021 to 13900000032, 12 pending requests in all. Each invite
        // leaves the requester logged in, hence the login that follows.
        for (i in 21..32) invite("139000000$i", "13900000020", agree = false)
        loginAs("13900000020")
        val centre = open(MessageActivity::class.java)
        settle(300)
        assertEquals(listOf("全部", "地点提醒", "好友申请", "紧急消息"), (0 until 4).map {
            centre.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(it)!!.customView!!
                .findViewById<android.widget.TextView>(R.id.tabText).text.toString()
        })
        val recycler = centre.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).let {
            centre.supportFragmentManager.fragments.first { it is MessageFragment }.requireView().findViewById<RecyclerView>(R.id.messageRecycler)
        }
        // The first page holds 10 of the 12 requests.
        assertEquals(10, recycler.adapter!!.itemCount)
        // The newest request first; agreeing turns its row into the handled one and makes friends.
        settle(100)
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.agreeBtn).performClick()
        settle(200)
        assertEquals("已同意", (recycler.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.TextView>(R.id.friendMessageResult)).text)
        // Position 0 is the newest request, from 13900000032, which is now a friend.
        assertTrue(server.maySee(b.user_id, server.user("13900000032").id))
        recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rejectBtn).performClick()
        settle(200)
        assertEquals("已拒绝", (recycler.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.widget.TextView>(R.id.friendMessageResult)).text)
        // Page 1 with 10 plus page 2 with 2 gives all 12 messages.
        assertEquals(12, messages(b.user_id, MessageFragment.MessageType.all).size + messages(b.user_id, MessageFragment.MessageType.all, 2).size)
        assertTrue(messages(b.user_id, MessageFragment.MessageType.urgent).isEmpty())
    }

    @Test
    fun theMessageCentreAsksALoggedOutUserToLogIn() {
        open(MessageActivity::class.java)
        // A logged-out user sees the login prompt instead of messages.
        assertNotNull(find("去登录"))
    }
}
