/*
 * Drives HomeActivity under Robolectric: the four bottom tabs and the status bar font each sets,
 * the location prompt after login and where each denial or grant leads, the find-friend animation
 * after a non-VIP adds a friend, and the safety tab's rows. Results come from views, from
 * Robolectric shadows for permission requests and started intents, and from the services created
 * when the app starts them. home() dismisses a pay tip that may show on first start, so taps reach
 * home itself.
 */
package com.gardalix.position

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.TextView
import com.gardalix.position.activity.AddFriendsActivity
import com.gardalix.position.activity.CallPoliceActivity
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.activity.LossCodeActivity
import com.gardalix.position.activity.UrgentActivity
import com.gardalix.position.activity.WheatCallPoliceActivity
import com.gardalix.position.service.LocationUpdateService
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import lib.comment.AutoServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest : Host() {
    /**
     * When APPEARANCE_LIGHT_STATUS_BARS is set, the system draws dark status bar content, so true
     * means a dark font. insetsController is non-null only on API 30 and up, and the !! throws
     * otherwise.
     */
    private fun darkStatusFont(home: HomeActivity) =
        home.window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0

    @Test
    fun fourTabsWithIconsSwitchPagesAndTheStatusBarFontButThePagerDoesNotSwipe() {
        val home = home()
        // Without a network, the OAID lookup that home starts finds no certificate and gives null.
        offline { assertNull(runBlocking { AutoServiceManager.getXinTongIdentification()!!.getOaid(home) }) }
        val tabs = home.findViewById<TabLayout>(R.id.homeTabLayout)
        val pager = home.findViewById<MyViewPager>(R.id.homeViewPager)
        assertEquals(listOf("首页", "定位", "安全", "我的"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabTitle).text })
        (0 until tabs.tabCount).forEach { assertNotNull(tabs.getTabAt(it)!!.customView!!.findViewById<ImageView>(R.id.tabIcon).drawable) }
        assertTrue(tabs.getTabAt(0)!!.customView!!.isSelected)
        assertFalse(darkStatusFont(home))
        // The home page's font is light over its picture; the other pages' dark.
        for ((index, dark) in listOf(1 to true, 2 to true, 3 to true, 0 to false)) {
            tabs.getTabAt(index)!!.view.performClick()
            settle()
            assertEquals(index, pager.currentItem)
            assertTrue(tabs.getTabAt(index)!!.customView!!.isSelected)
            assertEquals(dark, darkStatusFont(home))
        }
        // A sideways drag leaves the page where it is.
        val t = SystemClock.uptimeMillis()
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 200f, 0))
        for (x in 280 downTo 20 step 20) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x.toFloat(), 200f, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20f, 200f, 0))
        // Leaves time for any settle animation before the page is read.
        settle(500)
        assertEquals(0, pager.currentItem)
    }

    @Test
    fun afterALoginTheLocationPromptComesOnceAndADenialForGoodOffersTheSettings() {
        val app = RuntimeEnvironment.getApplication()
        val home = home()
        // The login itself brings up the location prompt.
        loginAs("13400000001")
        tap("去申请")
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(HomeActivity.REQUEST_LOCATION_CODE, request.requestCode)
        // Two denial results, passed back with the permissions that were requested.
        val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }
        // Denied once: remembered, and the next login doesn't ask.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        settle()
        assertNull(dialog)
        loginAs("13400000002")
        assertNull(dialog)
        // Denied for good, asked from the location tab: the app's settings page is offered.
        home.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(1)!!.view.performClick()
        tap("未获得位置权限,点击前去开启位置权限")
        tap("去申请")
        // With the rationale flag false after a denial, the denial counts as permanent, and the
        // app offers its settings page.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, false)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        settle()
        tap("是")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intents.last().action)
        // The settings intent names this package in its data URI.
        assertEquals("package:${app.packageName}", intents.last().dataString)
        // Granted: the location service starts.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        settle()
        // The started service is created and recorded under its class name.
        assertTrue(services.containsKey(LocationUpdateService::class.java.name))
    }

    @Test
    fun aNonVipAddingAFriendSeesTheFindFriendAnimationOnTheLocationTabThenThePayTip() {
        // The gating that leads to the find-friend animation depends on the config answer.
        config()
        val home = home()
        loginAs("13400000003")
        // Refusing the location prompt is remembered too.
        tap("取消")
        loginAs("13400000004")
        assertNull(dialog)
        // No prompt is open, so the add-friend entry on home is tappable.
        tap("添加好友")
        assertTrue(current is AddFriendsActivity)
        type(R.id.inputPhoneNumber, "13400000003")
        val finder = home.findViewById<View>(R.id.findFriendView)
        var shown = false
        // The finder is hidden again by the end of settle, so a layout listener records whether it
        // ever showed.
        finder.viewTreeObserver.addOnGlobalLayoutListener { shown = shown || finder.isShown }
        current.findViewById<View>(R.id.addFriendBtn).performClick()
        settle()
        assertTrue(current is HomeActivity)
        // The add screen finishes and home switches to the location page, index 1.
        assertEquals(1, home.findViewById<MyViewPager>(R.id.homeViewPager).currentItem)
        assertTrue(shown)
        assertFalse(home.findViewById<View>(R.id.findFriendView).isShown)
        // The pay tip comes when the animation has run to its end.
        assertNotNull(find("即将帮您定位到ta的位置"))
        // Home clears the flag once the animation is done.
        assertEquals(false, AddFriendsActivity.showAddFriendDialog.value)
    }

    @Test
    fun theSafetyTabsRowsOpenTheirScreens() {
        home()
        tap("安全")
        // Each row opens its screen, and close() brings the safety tab back for the next row.
        for ((row, screen) in listOf(
            "一键报警" to CallPoliceActivity::class.java, "紧急求助" to UrgentActivity::class.java,
            "虚拟来电" to WheatCallPoliceActivity::class.java, "防丢码" to LossCodeActivity::class.java,
        )) {
            tap(row)
            assertEquals(screen, current.javaClass)
            close()
        }
    }
}
