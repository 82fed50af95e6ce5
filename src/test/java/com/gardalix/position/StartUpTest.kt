/*
 * Robolectric tests for start-up: the splash screen's agreement dialog and its links, the timed
 * move to the guide, the three-page guide into home, and what AppApplication.onCreate does with
 * the saved user, the crash handler and the wake lock. Server call names are compared against a
 * snapshot taken before each start, so only calls made by that start are checked. The last test
 * checks the about, agreement and privacy pages, including the script the privacy page runs once
 * its local page has loaded.
 */
package com.gardalix.position

import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.gardalix.position.activity.GuideActivity
import com.gardalix.position.activity.HomeActivity
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.R
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class StartUpTest : Host() {
    @Test
    fun agreementIsAskedOnceThenTheGuideOpensAfterADelay() {
        // Snapshot taken so that only the calls made by this start are checked below.
        val before = server.calls()
        launch()
        assertNotNull(find("同意"))
        tap("同意")
        assertTrue(current is SplashActivity)
        // 1,600 ms settles past the splash delay.
        settle(1600)
        assertTrue(current is GuideActivity)
        // The splash asked the config server, and the config it keeps is read back.
        val calls = server.calls().drop(before.size)
        assertTrue(calls.contains("weilaiLocation"))
        assertFalse("the IP report is only for _huawei", calls.contains("ipInsert"))
        // Values kept from the config answer that the splash requested.
        assertTrue(PagerEnum.alertSwitch.state)
        assertEquals(600, PagerEnum.alertSwitch.time)
        assertFalse(PagerEnum.freeuseSwitch)
        // A later start skips the dialog.
        open(SplashActivity::class.java)
        assertNull(find("同意"))
        settle(1600)
        assertTrue(current is GuideActivity)
    }

    @Test
    fun refusingTheAgreementClosesTheApp() {
        val splash = launch()
        tap("不同意")
        // The splash returned by launch is the one that finishes.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun theAgreementLinksOpenTheUserAgreementAndThePrivacyPolicy() {
        launch()
        // The dialog text carries two clickable spans, which are paired in order with the titles
        // they should open.
        val text = dialog!!.findViewById<TextView>(R.id.agreementContent).text as Spanned
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(2, spans.size)
        for ((span, title) in spans.zip(listOf("用户服务协议", "隐私政策"))) {
            span.onClick(dialog!!.findViewById(R.id.agreementContent))
            settle()
            assertTrue(current is WebViewActivity)
            assertEquals(title, current.findViewById<TextView>(R.id.webTitle).text)
            // Finishing the web page returns to the dialog for the next span.
            current.finish()
            settle()
        }
    }

    @Test
    fun theGuideShowsThreePagesThenOpensHome() {
        open(GuideActivity::class.java)
        val titles = mutableListOf<String>()
        // The guide is not marked as seen on any of the three pages; only the next tap on the
        // third page sets the mark and opens home.
        repeat(3) {
            settle(500)
            titles.add(current.findViewById<TextView>(com.gardalix.position.R.id.text1).text.toString())
            assertNotNull(current.findViewById<ImageView>(com.gardalix.position.R.id.guideBg).drawable)
            assertFalse(GuideActivity.isGuide())
            // Taps whatever label the next button shows, since that label can differ on the last
            // page.
            tap(current.findViewById<TextView>(com.gardalix.position.R.id.next).text.toString())
        }
        assertEquals(listOf("地点通知", "实时查看", "一键求助"), titles)
        assertTrue(GuideActivity.isGuide())
        assertTrue(current is HomeActivity)
        // A later start goes straight home.
        val first = current
        open(SplashActivity::class.java)
        tap("同意")
        settle(1600)
        // A new home instance, different from the first, shows that the splash went to home
        // instead of the guide.
        assertTrue(current is HomeActivity && current !== first)
    }

    @Test
    fun startUpRestoresTheSavedUserAndRefreshesItFromTheServer() {
        val app = RuntimeEnvironment.getApplication() as AppApplication
        loginAs("13800000001")
        // A new start reads the saved user back before the server answers, then refreshes it.
        UserInfo2.userInfoLiveData.value = null
        val before = server.calls().size
        // onCreate restores the user synchronously, before the settle lets the vipInfo refresh
        // reach the server.
        app.onCreate()
        assertEquals("13800000001", UserInfo2.userInfo?.user_mobile)
        settle(300)
        assertTrue(server.calls().drop(before).contains("vipInfo"))
        assertEquals("13800000001", UserInfo2.userInfo?.user_mobile)
        // Logged out, the server refuses the refresh and the app stays logged out.
        UserInfo2.logOut()
        app.onCreate()
        settle(300)
        assertNull(UserInfo2.userInfo)
    }

    @Test
    fun theWakeLockIsHeldInTheBackgroundAndTheCrashHandlerPassesOn() {
        val app = RuntimeEnvironment.getApplication() as AppApplication
        val previous = mutableListOf<Throwable>()
        // Installed before onCreate so that the app's handler finds it as the previous handler and
        // passes the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous.add(e) }
        app.onCreate()
        val crash = IllegalStateException("crash")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, previous.single())

        // Stopping the activity acquires the wake lock, and starting it again releases it.
        val controller = org.robolectric.Robolectric.buildActivity(AboutActivity::class.java).setup()
        controller.pause().stop()
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        controller.start()
        assertFalse(lock.isHeld)
        controller.pause().stop().destroy()
    }

    @Test
    fun aboutAgreementAndPrivacyPagesShowTheAppsDetails() {
        val about = open(AboutActivity::class.java)
        assertEquals("4.6", about.findViewById<TextView>(R.id.version).text)
        assertEquals("好友定位", about.findViewById<TextView>(R.id.appName).text)
        assertNotNull(about.findViewById<ImageView>(R.id.iv_icon).drawable)

        val agreement = open(AgreementContentActivity::class.java, AgreementContentActivity.getIntent(about, AgreementType.fuwu))
        val text = agreement.findViewById<TextView>(R.id.agreementContent).text.toString()
        assertTrue(text.contains("好友定位") && text.contains("Example Co., Ltd."))

        val privacy = open(PrivacyStatementActivity::class.java)
        val web = findWebView(privacy.window.decorView)!!
        // The privacy page loads a bundled asset, and when the load finishes the app name is
        // passed to the page's script.
        assertEquals("file:///android_asset/隐私政策.html", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals("androidSetAppName(\"好友定位\")", shadowOf(web).lastEvaluatedJavascript)
        assertTrue(RuntimeEnvironment.getApplication().assets.list("")!!.contains("隐私政策.html"))
    }

    /**
     * A depth-first search that returns the first WebView in child order, or null when none is
     * found.
     */
    private fun findWebView(v: android.view.View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}
