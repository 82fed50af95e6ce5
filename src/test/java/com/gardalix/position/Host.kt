package com.gardalix.position

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.android.volley.RequestQueue
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.model.LoginViewModel
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.bean.MessageBean
import com.gardalix.position.fragment.MessageFragment
import com.gardalix.position.model.AddFriendsViewModel
import com.gardalix.position.model.MessageViewModel
import standin.StandInServer

/**
 * The host's part of running the app under Robolectric: the stand-in server with the server
 * setting pointing at it, activities started as the system would start them, and taps by text.
 */
open class Host {
    companion object {
        lateinit var server: StandInServer

        /** Requests the app has queued and not yet finished. */
        private val inFlight = java.util.Collections.synchronizedSet(HashSet<Any>())
        private var tracking = false

        private fun trackRequests() {
            if (tracking) return
            tracking = true
            BaseConstant.volley.addRequestEventListener { request, event ->
                when (event) {
                    RequestQueue.RequestEvent.REQUEST_QUEUED -> inFlight.add(request)
                    RequestQueue.RequestEvent.REQUEST_FINISHED -> inFlight.remove(request)
                }
            }
        }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            if (!::server.isInitialized) {
                server = StandInServer.start(0, File(System.getProperty("stubs.data", "stubs/data")))
                System.setProperty("server.url", server.url())
            }
        }
    }

    private val controllers = mutableListOf<ActivityController<out Activity>>()

    /** Closes the activity in front, whatever its own finish() would ask first. */
    fun close() {
        finish(controllers.removeAt(controllers.size - 1))
        controllers.lastOrNull()?.let { runCatching { it.restart().resume() } }
        settle()
    }

    /** The user goes to another app and comes back after the given time, which the app reads off the wall clock. */
    fun away(millis: Long = 0) {
        val front = controllers.last()
        front.pause().stop()
        Thread.sleep(millis)
        front.restart().resume()
        settle()
    }

    /** Intents that no activity of the app answers (sharing, settings pages, pickers). */
    val intents = mutableListOf<Intent>()

    /** The user is kept in memory across tests; each test starts logged out. */
    @Before
    fun startLoggedOut() {
        trackRequests()
        UserInfo2.logOut()
    }
    var log: (String) -> Unit = {}

    /**
     * Closes what the test left open and logs out, so the next test's application starts with even
     * lifecycle counts and no user in memory.
     */
    @After
    fun closeActivities() {
        settle(200)
        controllers.reversed().forEach { finish(it) }
        controllers.clear()
        services.values.forEach { runCatching { it.onDestroy() } }
        services.clear()
        UserInfo2.logOut()
    }

    /** The activity in front. */
    val current: Activity get() = controllers.last().get()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent ?: Intent(RuntimeEnvironment.getApplication(), type))
        push(controller)
        log("screen: ${type.simpleName}")
        settle()
        return controller.get()
    }

    /** Opens home, closing the pay tip that a first start of home may show. */
    fun home() = open(HomeActivity::class.java).also { dialog?.dismiss() }

    /** Opens the launcher activity that the manifest names. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /**
     * Lets the given time pass on the app's clock, and waits until every request the app sent
     * has had its answer delivered, opening each activity that was started meanwhile.
     */
    fun settle(millis: Long = 0) {
        trackRequests()
        var waited = 0L
        val deadline = System.currentTimeMillis() + 10_000
        do {
            // Frames run as the clock moves, so views get laid out.
            repeat(5) {
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(2)
            }
            followStarted()
            val step = minOf(100L, millis - waited)
            if (step > 0) ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
            waited += 100
        } while ((waited < millis || inFlight.isNotEmpty()) && System.currentTimeMillis() < deadline)
        ShadowLooper.idleMainLooper()
        followStarted()
    }

    /** Settles until the condition holds, for work that runs on the app's own threads. */
    fun waitUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < end) {
            settle()
            Thread.sleep(20)
        }
    }

    /** Services the app started, created and run as the system would. */
    val services = mutableMapOf<String, android.app.Service>()

    private fun followStarted() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            val service = services.getOrPut(type.name) {
                log("service: ${type.simpleName}")
                Robolectric.buildService(type, intent).create().get()
            }
            service.onStartCommand(intent, 0, 1)
        }
        while (true) {
            // An activity started for a result remembers who asked, to hand the result back.
            var caller: ActivityController<out Activity>? = null
            var requestCode = 0
            // Robolectric keeps one list of started activities; the one in front started them.
            val front = controllers.lastOrNull()
            val forResult = front?.let { shadowOf(it.get()).nextStartedActivityForResult }
            if (forResult != null) {
                shadowOf(front.get()).nextStartedActivity
                caller = front
                requestCode = forResult.requestCode
                // A new task hands no result back: the caller is told at once that it was cancelled.
                if (forResult.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) {
                    shadowOf(front.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null)
                    caller = null
                }
            }
            val started = forResult?.intent ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            val name = started.component?.className
            val type = name?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (type == null || !Activity::class.java.isAssignableFrom(type)) {
                log("intent: ${started.action ?: name}")
                intents.add(started)
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(type as Class<Activity>, started)
            caller?.let { callers[controller] = it to requestCode }
            push(controller)
            log("screen: ${type.simpleName}")
        }
        val top = controllers.lastOrNull()
        val finishing = controllers.filter { it.get().isFinishing }
        controllers.removeAll(finishing)
        finishing.forEach { done ->
            callers.remove(done)?.let { (caller, code) ->
                val shadow = shadowOf(done.get())
                shadowOf(caller.get()).callOnActivityResult(code, shadow.resultCode, shadow.resultIntent)
            }
            finish(done)
        }
        // The activity under a closed one comes back to the front.
        if (top in finishing) controllers.lastOrNull()?.let { runCatching { it.restart().resume() } }
    }

    private val callers = mutableMapOf<ActivityController<out Activity>, Pair<ActivityController<out Activity>, Int>>()

    /** Opens an activity over the one in front, which pauses and then stops, as on a phone. */
    private fun push(controller: ActivityController<out Activity>) {
        val below = controllers.lastOrNull()
        below?.let { runCatching { it.pause() } }
        controllers.add(controller)
        controller.setup()
        below?.let { runCatching { it.stop() } }
    }

    private fun finish(controller: ActivityController<out Activity>) {
        runCatching { controller.pause() }
        runCatching { controller.stop() }
        controller.destroy()
    }

    /** Logs in through the app's own login calls, with the code the stand-in server sent. */
    fun loginAs(phone: String): UserInfo2 {
        val login = LoginViewModel()
        login.getVerifyCode("", phone, {}, {})
        settle(200)
        login.bindMobile(phone, server.code(phone)!!, null, {}, {})
        settle(200)
        return UserInfo2.userInfo!!
    }

    /** A asks B to be friends through the app's calls; B agrees unless told not to. */
    fun invite(a: String, b: String, agree: Boolean = true): Pair<UserInfo2, UserInfo2> {
        val userB = loginAs(b)
        val userA = loginAs(a)
        var failure: String? = null
        AddFriendsViewModel().requestAddFriends(userA.user_id, b, {}, { failure = it })
        settle(200)
        check(failure == null) { failure!! }
        if (agree) {
            loginAs(b)
            val request = messages(userB.user_id, MessageFragment.MessageType.friends).first()
            MessageViewModel().requestAgree(userB.user_id, request.id, userA.user_id, {}, { error(it) })
            settle(200)
        }
        return userA to userB
    }

    fun messages(user: Int, type: MessageFragment.MessageType, page: Int = 1): List<MessageBean> {
        var list: List<MessageBean>? = null
        MessageViewModel().requestMessage(type, user, page, { list = it }, { error(it) })
        settle(200)
        return list!!
    }

    /** Runs the block with no server to reach, as when the phone has no network. */
    fun <T> offline(block: () -> T): T {
        val url = System.getProperty("server.url")
        val closed = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("server.url", "http://127.0.0.1:$closed")
        try {
            return block()
        } finally {
            System.setProperty("server.url", url)
        }
    }

    /** Asks the config server as the splash does; without its answer every feature is free. */
    fun config() {
        AdUtil.askADConfig()
        settle(200)
    }

    /** The text of the last toast. */
    val toast: String? get() = ShadowToast.getTextOfLatestToast()

    /** The dialog in front, if one shows. */
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(dialog?.window?.decorView, current.window.decorView)

    fun find(text: String): View? = roots().firstNotNullOfOrNull { findIn(it) { v -> v is TextView && v.isShown && v.text.toString() == text } }

    fun <T : View> byId(id: Int): T = (dialog?.findViewById<T>(id)?.takeIf { it.isShown } ?: current.findViewById(id))

    /** Taps a text as a finger would: the touch goes to the first clickable view that holds it. */
    fun tap(text: String) {
        var view: View = find(text) ?: error("no \"$text\" on ${current.javaClass.simpleName}")
        while (!view.isClickable && view.parent is View) view = view.parent as View
        log("tap: $text")
        view.performClick()
        settle()
    }

    fun type(id: Int, text: String) {
        byId<EditText>(id).setText(text)
        settle()
    }

    fun texts(): List<String> = roots().flatMap { root ->
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        out
    }

    private fun findIn(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findIn(v.getChildAt(i), test)?.let { return it }
        return null
    }
}
