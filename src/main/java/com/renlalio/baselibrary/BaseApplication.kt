/*
 * Application base that turns on multidex before anything else loads, then exposes itself as a
 * static context and logs the package name and channel at startup.
 */
package com.renlalio.baselibrary

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.renlalio.baselibrary.utils.iLog

open class BaseApplication: Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        //分包
        MultiDex.install(this)
    }
    companion object{
        lateinit var context: Application
            private set
    }
    override fun onCreate() {
        super.onCreate()
        // This must come before the log call, because reading BaseConstant.channel initializes
        // BaseConstant, which reads this context.
        context = this
        iLog(this, "包名：${packageName},渠道：${BaseConstant.channel}", "应用信息")
    }
}
