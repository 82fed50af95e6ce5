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
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import standin.StandInServer

/**
 * The host's part of running the app under Robolectric: the stand-in server with the server
 * setting pointing at it, activities started as the system would start them, and taps by text.
 */
open class Host {
    companion object {
        lateinit var server: StandInServer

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

    /** The user is kept in memory across tests; each test starts logged out. */
    @Before
    fun startLoggedOut() {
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
        UserInfo2.logOut()
    }

    /** The activity in front. */
    val current: Activity get() = controllers.last().get()

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent ?: Intent(RuntimeEnvironment.getApplication(), type))
        controllers.add(controller)
        controller.setup()
        log("screen: ${type.simpleName}")
        settle()
        return controller.get()
    }

    /** Opens the launcher activity that the manifest names. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Lets time pass, delivering server answers and opening every activity that was started. */
    fun settle(millis: Long = 0) {
        var waited = 0L
        do {
            repeat(20) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            }
            followStarted()
            val step = minOf(100L, millis - waited)
            if (step > 0) ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
            waited += 100
        } while (waited < millis)
        ShadowLooper.idleMainLooper()
        followStarted()
    }

    private fun followStarted() {
        while (true) {
            val started = controllers.map { shadowOf(it.get()).nextStartedActivity }.firstOrNull { it != null }
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                ?: break
            val name = started.component?.className
            val type = name?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (type == null || !Activity::class.java.isAssignableFrom(type)) {
                log("intent: ${started.action ?: name}")
                continue
            }
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(type as Class<Activity>, started)
            controllers.add(controller)
            controller.setup()
            log("screen: ${type.simpleName}")
        }
        controllers.removeAll { it.get().isFinishing.also { f -> if (f) finish(it) } }
    }

    private fun finish(controller: ActivityController<out Activity>) {
        runCatching { controller.pause().stop().destroy() }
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
