// Stand-in for Umeng analytics (its SDK fails the JVM's bytecode verifier here): events are logged.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    enum class PageMode { AUTO }

    @JvmStatic
    fun setPageCollectionMode(mode: PageMode) {
        Log.i("MobclickAgent", "page mode $mode")
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        Log.i("MobclickAgent", "event $eventId")
    }
}
