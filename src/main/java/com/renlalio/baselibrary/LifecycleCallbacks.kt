/*
 * Singleton that counts started activities to tell foreground from background and fans events out
 * to two listener lists. It only sees events once registered with the Application. Listeners can
 * be added but not removed, so they stay for the life of the instance.
 */
package com.renlalio.baselibrary

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 记录应用的前后台切换：startedCount 为已开始的 activity 数，从 0 变 1 为回到前台，从 1 变 0 为进入后台。
 */
class LifecycleCallbacks private constructor() : Application.ActivityLifecycleCallbacks {
    companion object {
        val instance by lazy { LifecycleCallbacks() }
    }

    interface AppFrontBackstage {
        fun appEnterForeground(activity: Activity)
        fun enterBackstage(activity: Activity)
    }

    interface AppEnterQuit {
        /** 回到前台，time 为在后台停留的毫秒数 */
        fun enterForeground(activity: Activity, time: Long)
        fun onActivityStarted(activity: Activity)
    }

    private val frontBackstageListeners = mutableListOf<AppFrontBackstage>()
    private val enterQuitListeners = mutableListOf<AppEnterQuit>()
    private var startedCount = 0
    private var backstageTime = 0L

    fun addFrontBackstageListener(listener: AppFrontBackstage) {
        frontBackstageListeners.add(listener)
    }

    fun addEnterQuitListener(listener: AppEnterQuit) {
        enterQuitListeners.add(listener)
    }

    fun isFront() = startedCount > 0

    override fun onActivityStarted(activity: Activity) {
        enterQuitListeners.forEach { it.onActivityStarted(activity) }
        // Post-increment compares the old count, so this fires on the step from 0 to 1. A
        // backstageTime of 0 means the app has not yet gone to the background, so the first launch
        // fires nothing. For example, stopping at 10000 ms and starting at 15000 ms gives a time
        // of 5000.
        if (startedCount++ == 0 && backstageTime != 0L) {
            frontBackstageListeners.forEach { it.appEnterForeground(activity) }
            val time = System.currentTimeMillis() - backstageTime
            enterQuitListeners.forEach { it.enterForeground(activity, time) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) {
            backstageTime = System.currentTimeMillis()
            frontBackstageListeners.forEach { it.enterBackstage(activity) }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
