package com.gardalix.position

import com.gardalix.position.activity.GuideActivity
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the app as a phone starts it, with each screen printed. Taps can be
 * given as -Dstart.taps="同意,下一步": a text to tap, #id to tap a view by its id, or id=text to
 * type into a field, where the text {sms} stands for the code the server last sent to the phone
 * typed in inputPhoneNumber.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest : Host() {
    @Test
    fun startsAtTheSplashAndReachesTheGuide() {
        log = { println("[app] $it") }
        val taps = System.getProperty("start.taps")
        launch()
        assertTrue(current is SplashActivity)
        println("[app] shows: ${texts()}")
        for (step in (taps ?: "同意").split(',').filter { it.isNotBlank() }) {
            val eq = step.indexOf('=')
            fun id(name: String) = current.resources.getIdentifier(name, "id", current.packageName)
            if (eq > 0) {
                var text = step.substring(eq + 1)
                if (text == "{sms}") text = server.code(byId<TextView>(id("inputPhoneNumber")).text.toString()) ?: ""
                type(id(step.substring(0, eq)), text)
            } else if (step.startsWith("#")) {
                byId<View>(id(step.substring(1))).performClick()
                settle()
            } else tap(step)
            settle(2000)
            println("[app] shows: ${texts()}")
            toast?.let { println("[app] toast: $it") }
        }
        if (taps == null) {
            assertEquals(GuideActivity::class.java, current.javaClass)
            assertTrue(server.calls().contains("weilaiLocation"))
        }
    }
}
