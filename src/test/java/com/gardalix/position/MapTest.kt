/*
 * Robolectric tests for the location side of the app. Fixes fed through the shadow LocationManager
 * travel through LocationUpdateService to the home screen, the cached last location and the
 * server, and then come back as friend tracks drawn on a WZMap. The helpers build on each other:
 * walk logs a user in, starts the service, feeds fixes through fix and then destroys the service,
 * while track reads the stored path back through FriendTrackViewModel. Other tests cover the
 * my-location permission and GPS prompts, place reminders from search to delete, and the boot,
 * screen-off and job paths that start the service.
 */
package com.gardalix.position

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardalix.position.activity.AddAddressActivity
import com.gardalix.position.activity.ChoiceAddressActivity
import com.gardalix.position.activity.FriendTrackActivity
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.activity.PreviewFriendTrackActivity
import com.gardalix.position.activity.RailAddressActivity
import com.gardalix.position.activity.SetPermissionActivity
import com.gardalix.position.bean.PathBean
import com.gardalix.position.bean.RailAddressBean
import com.gardalix.position.bean.UserBean
import com.gardalix.position.fragment.LocationFragment
import com.gardalix.position.keep.AutoStartReceiver
import com.gardalix.position.keep.JobSchedulerService
import com.gardalix.position.keep.LockReceiver
import com.gardalix.position.model.AddFriendsViewModel
import com.gardalix.position.model.FriendTrackViewModel
import com.gardalix.position.model.HomeViewModel
import com.gardalix.position.model.MessageViewModel
import com.gardalix.position.model.RailAddressViewModel
import com.gardalix.position.fragment.MessageFragment
import com.gardalix.position.service.LocationUpdateService
import com.renlalio.baselibrary.bean.UserInfo2
import com.wz.location.map.view.WZMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapTest : Host() {
    /**
     * A getter rather than a stored value, so each access reads the application of the test that
     * is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also fetched again on each access; shadowOf on it switches providers and delivers the
     * simulated fixes below.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun gpsOn() {
        // Runs before every test so the service finds GPS enabled; the my-location test turns it
        // off again to reach the settings prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Tests that expect fixes call this first; the my-location test calls it late so that it sees
     * the missing-permission dialog first.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(
        android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION
    )

    /** Feeds a fix to the location service, as the platform would. */
    private fun fix(latitude: Double, longitude: Double) {
        // The service asks for a fix every two minutes.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS)
        // Delivered through the shadow manager, the fix reaches the listeners registered for the
        // GPS provider.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            // Both clocks are set so the fix carries current timestamps like a real one; the 200
            // ms settle afterwards lets the service's upload and UI updates run.
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        settle(200)
    }

    /** Logs in and runs the location service for that user, feeding it the given fixes. */
    private fun walk(phone: String, vararg points: Pair<Double, Double>): UserInfo2 {
        // Logging in first makes the service report the fixes under this phone's user.
        val user = loginAs(phone)
        LocationUpdateService.startOneSelf(app)
        settle()
        points.forEach { fix(it.first, it.second) }
        // Taking the service out of the map and destroying it stops it from receiving later fixes,
        // so fixes fed for the next user are not recorded for this one.
        services.remove(LocationUpdateService::class.java.name)?.onDestroy()
        return user
    }

    /**
     * Returns the stored path between user and friend for a window from one hour ago to one minute
     * ahead, that is now minus 3,600,000 ms to now plus 60,000 ms.
     */
    private fun track(user: Int, friend: Int): List<PathBean> {
        var points: List<PathBean>? = null
        val now = System.currentTimeMillis()
        // The failure callback throws through Kotlin's error, so a refused request fails the test
        // instead of yielding an empty list.
        FriendTrackViewModel().requestTrack(user, friend, now - 3_600_000, now + 60_000, { points = it }, { error(it) })
        settle(200)
        // Throws if the success callback has not run within the 200 ms settle.
        return points!!
    }

    @Test
    fun ownFixesReachHomeTheLastLocationAndTheServer() {
        grantLocation()
        val me = loginAs("13700000001")
        open(HomeActivity::class.java)
        // With permission granted, opening home is enough to start the location service.
        assertTrue(services.containsKey(LocationUpdateService::class.java.name))
        fix(39.9042, 116.4074)
        // One fix shows up in three places: as the home model's latitude string, as the cached
        // last Location, and on the server, whose track returns it with seven decimals, so 39.9042
        // comes back as 39.9042000.
        assertEquals("39.9042", HomeViewModel.myselfUserBean.latitude)
        assertEquals(116.4074, LocationFragment.getLastLocation()!!.longitude, 1e-9)
        assertEquals(listOf("39.9042000"), track(me.user_id, me.user_id).map { it.latitude })
    }

    @Test
    fun theLocationTabMarksMeAndFriendsAndOffersTheirTracks() {
        // The friend's fix is recorded before the invite, so the friend already has a position to
        // mark when the home screen loads.
        val friend = walk("13700000002", 39.91 to 116.40)
        invite("13700000002", "13700000003")
        grantLocation()
        open(HomeActivity::class.java)
        tap("定位")
        fix(39.90, 116.41)
        val map = current.findViewById<WZMap>(R.id.wzMap)
        // The user's own marker comes first, followed by the friend's marker titled with the
        // friend's phone.
        assertEquals(listOf("我自己", "13700000002"), map.markers.map { it.options.title })
        val marker = map.markers.last()
        // The last marker starts with its info window shown, and a click on it hides the window.
        assertTrue(marker.isInfoWindowShown)
        map.clickMarker(marker)
        assertFalse(marker.isInfoWindowShown)
        // The pager holds me, the friend, and the add-friend card.
        val pager = current.findViewById<RecyclerView>(R.id.locationViewPager2)
        assertEquals(3, pager.adapter!!.itemCount)
        assertFalse(current.findViewById<android.view.View>(R.id.sthInfo).isShown)
        // The home model's friend list ends with the walked friend's user id.
        assertEquals(friend.user_id, HomeViewModel.userDataModel.value!!.last().user_id)
    }

    @Test
    fun myLocationButtonAsksForPermissionThenUsesTheCacheOrOffersTheGpsSettings() {
        open(HomeActivity::class.java)
        tap("定位")
        tap("我的位置")
        // Without permission the button shows this dialog instead of locating.
        assertNotNull(find("当前无定位权限，无法在地图上标记您的位置，是否允许应用申请定位权限？"))
        tap("取消")
        grantLocation()
        // Permission is now granted but GPS is off, so the second press reaches the prompt whose
        // confirm button opens the location source settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        tap("我的位置")
        tap("允许")
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, intents.last().action)
    }

    @Test
    fun aFriendsTrackIsDrawnBetweenItsFixes() {
        // The three fixes recorded here are expected to become the three points of the drawn
        // polyline.
        walk("13700000004", 39.91 to 116.40, 39.92 to 116.41, 39.93 to 116.42)
        invite("13700000004", "13700000005")
        // The track ends at the current whole second, so the last fix needs a second to fall in it.
        Thread.sleep(1100)
        val friend = server.user("13700000004")
        val screen = open(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(app,
            FriendTrackActivity.FriendInfo(friend.id, "妈妈", friend.phone, "北京", "")))
        settle(300)
        val map = screen.findViewById<WZMap>(R.id.wzMap)
        assertEquals(3, map.polylines.single().points.size)
        // Titles are cut at the first space and de-duplicated, so the first two distinct prefixes
        // show that the end marker is listed before the start marker.
        assertEquals(listOf("终点", "起点"), map.markers.map { it.options.title.substringBefore(' ') }.distinct().take(2))
        // Asking again replaces the markers rather than adding to them.
        val drawn = map.markers.size
        // The track button sends the request again; the count check below shows that the first
        // drawing's markers are replaced rather than added to.
        screen.findViewById<android.view.View>(R.id.getTrackBtn).performClick()
        settle(300)
        assertEquals(drawn, map.markers.size)
        // The walk ran moments earlier, so the header shows the friend as online within the last
        // minute, and the title takes the name passed in FriendInfo.
        assertEquals("最近在线时间:1分钟内", screen.findViewById<TextView>(R.id.lastOnline).text)
        assertEquals("妈妈", screen.findViewById<TextView>(R.id.titleText).text)
    }

    @Test
    fun aTrackWithNoPointsOffersTheInvite() {
        // No points are passed, so this user logs in and runs the service but records nothing.
        walk("13700000006")
        invite("13700000006", "13700000007")
        val friend = server.user("13700000006")
        open(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(app,
            FriendTrackActivity.FriendInfo(friend.id, "爸爸", friend.phone, "北京", "")))
        settle(300)
        assertNotNull(find("当前时间段没有运动轨迹"))
    }

    @Test
    fun thePreviewTrackDrawsItsSample() {
        // Opened without an intent, the preview draws its sample of seven points.
        val screen = open(PreviewFriendTrackActivity::class.java)
        settle(300)
        val map = screen.findViewById<WZMap>(R.id.wzMap)
        assertEquals(7, map.polylines.single().points.size)
        assertTrue(map.markers.size >= 2)
    }

    @Test
    fun placeRemindersAreSearchedAddedEditedAndDeleted() {
        invite("13700000008", "13700000009")
        val me = UserInfo2.userInfo!!
        var friends: List<UserBean> = emptyList()
        // Keeps the latest friend list from the shared LiveData; the last entry is the friend who
        // was just invited.
        HomeViewModel.userDataModel.observeForever { friends = it }
        HomeViewModel().requestFriendData(me.user_id)
        settle(200)
        val friend = friends.last()
        open(RailAddressActivity::class.java, RailAddressActivity.getIntent(app, friend))
        tap("添加地点提醒")
        assertTrue(current is AddAddressActivity)
        current.findViewById<android.view.View>(R.id.choseAddress).performClick()
        settle()
        assertTrue(current is ChoiceAddressActivity)
        type(R.id.cityNameEt, "北京")
        current.findViewById<EditText>(R.id.searchEditText).setText("公园")
        // Without a network the search says so.
        offline {
            current.findViewById<EditText>(R.id.searchEditText).dispatchKeyEvent(
                android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER))
            // Waits for the toast instead of using a fixed settle, because the failure arrives
            // asynchronously while offline.
            waitUntil { toast?.startsWith("Failed to connect") == true }
        }
        assertTrue(toast!!.startsWith("Failed to connect"))
        // The same Enter press, now with the network back, fills the list with results.
        current.findViewById<EditText>(R.id.searchEditText).dispatchKeyEvent(
            android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER))
        waitUntil { find("天坛公园") != null }
        assertNotNull(find("天坛公园"))
        tap("天坛公园")
        // Progress 50 is the value the test later reads back from the server as a distance of 500.
        current.findViewById<SeekBar>(R.id.seekBar).progress = 50
        tap("确定")
        assertTrue(current is AddAddressActivity)
        // The chosen result fills the address field as the name followed by its full address in
        // parentheses.
        assertEquals("天坛公园(北京市东城区天坛东里甲1号)", current.findViewById<TextView>(R.id.addressContent).text.toString())
        type(R.id.remarkContent, "公园")
        tap("添加")
        settle(300)
        // If the add did not return to the reminder list, the failure message shows the toast and
        // the current screen.
        assertTrue("$toast $current", current is RailAddressActivity)
        assertNotNull(find("公园"))

        var rails: List<RailAddressBean> = emptyList()
        RailAddressViewModel().requestRailList(me.user_id, friend.user_id, { rails = it }, {})
        settle(200)
        // Only the name before the first parenthesis is compared, with the city appended, so the
        // address text stored by the server does not affect the check.
        assertEquals("天坛公园(北京)", rails.single().place_str.substringBefore("(") + "(北京)")
        // Tapping a reminder opens it for editing.
        tap("公园")
        assertEquals("修改", current.findViewById<TextView>(R.id.addAddress).text)
        // Saving it without picking the place again keeps its distance.
        assertEquals(500, rails.single().distance)
        // Saves without choosing a place again; the list read back below shows the distance still
        // at 500.
        tap("修改")
        RailAddressViewModel().requestRailList(me.user_id, friend.user_id, { rails = it }, {})
        settle(200)
        assertEquals(500, rails.single().distance)
        // The friend walking into the place tells the reminder's owner.
        walk("13700000008", 39.95 to 116.30, rails.single().latitude.toDouble() to rails.single().longitude.toDouble())
        // Switches back to the reminder's owner to read page 1 of the place messages.
        loginAs("13700000009")
        var reminders = 0
        MessageViewModel().requestMessage(MessageFragment.MessageType.didian, me.user_id, 1, { reminders = it.size }, {})
        settle(200)
        assertEquals(1, reminders)
        // A long press deletes it after a confirmation.
        RailAddressActivity::class.java.let { close(); open(it, RailAddressActivity.getIntent(app, friend)) }
        settle(200)
        // The long press goes to the row view that holds the text, not to the text itself.
        find("公园")!!.let { (it.parent as android.view.View).performLongClick() }
        tap("确定")
        settle(200)
        RailAddressViewModel().requestRailList(me.user_id, friend.user_id, { rails = it }, {})
        settle(200)
        assertTrue(rails.isEmpty())
    }

    @Test
    fun keepAliveStartsTheServiceOnBootAndFromTheJob() {
        AutoStartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        settle()
        assertTrue(services.containsKey(LocationUpdateService::class.java.name))
        // Screen off schedules the keep-alive job, which is checked next through its id.
        LockReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_OFF))
        // The job goes through the application context that the base library keeps.
        val scheduler = com.renlalio.baselibrary.BaseConstant.context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as android.app.job.JobScheduler
        assertEquals(12, scheduler.allPendingJobs.single().id)
        val job = Robolectric.buildService(JobSchedulerService::class.java).create().get()
        // onStartJob returns false, so no work is left running, but before returning it has
        // already asked to start the location service.
        assertFalse(job.onStartJob(null))
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        open(SetPermissionActivity::class.java)
        // The battery button sends the request to ignore battery optimizations.
        current.findViewById<android.view.View>(R.id.batteryWhite).performClick()
        settle()
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intents.last().action)
    }
}
