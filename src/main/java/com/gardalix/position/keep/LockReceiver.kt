/*
 * Listens for screen on, screen off and unlock broadcasts through one lazily created receiver
 * instance, and on each one schedules the location job on Android 5.0 and later.
 */
package com.gardalix.position.keep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.renlalio.baselibrary.utils.iLog

class LockReceiver : BroadcastReceiver() {
    companion object {
        private val lockReceiver: LockReceiver by lazy { LockReceiver() }
        fun registerReceiver(context: Context) {
            val screenLockedFilter = IntentFilter()
            screenLockedFilter.addAction(Intent.ACTION_SCREEN_ON)
            screenLockedFilter.addAction(Intent.ACTION_SCREEN_OFF)
            screenLockedFilter.addAction(Intent.ACTION_USER_PRESENT)

            // These screen actions reach only receivers registered in code, so registration
            // happens here at runtime.
            context.registerReceiver(lockReceiver, screenLockedFilter)
        }

        fun unregisterReceiver(context: Context) {
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        iLog(message = "屏幕广播")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//android 5.0之后
            JobSchedulerService.startJobScheduler()
        }
    }
}
