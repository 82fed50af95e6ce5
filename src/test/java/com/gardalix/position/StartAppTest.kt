package com.gardalix.position

import com.gardalix.position.activity.GuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the app as a phone starts it, with each screen printed. Taps can be
 * given as -Dstart.taps="同意,下一步" (a text to tap, or id=text to type into a field).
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
            if (eq > 0) {
                type(current.resources.getIdentifier(step.substring(0, eq), "id", current.packageName), step.substring(eq + 1))
            } else tap(step)
            settle(2000)
            println("[app] shows: ${texts()}")
        }
        if (taps == null) {
            assertEquals(GuideActivity::class.java, current.javaClass)
            assertTrue(server.calls().contains("weilaiLocation"))
        }
    }
}
