/*
 * Starts the location service whenever any broadcast this receiver gets arrives, ignoring the
 * intent's action.
 */
package com.gardalix.position.keep

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.gardalix.position.service.LocationUpdateService

class AutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        LocationUpdateService.startOneSelf(context)//开启后台服务
    }
}
