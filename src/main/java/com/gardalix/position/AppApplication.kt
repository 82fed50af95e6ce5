/*
 * Sets up process-wide services when the application starts. It loads the identification library
 * and pre-initialises push. In processes other than the main one, it waits for the user's
 * agreement before fully initialising push. It registers the shared LifecycleCallbacks instance,
 * logs in as a visitor and wraps the default crash handler. Foreground and background events from
 * that same callbacks instance drive a partial wake lock: it is acquired on entering the
 * background and released on returning.
 */
package com.gardalix.position

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import com.gardalix.position.dialog.EnterAppPayDialogUtil
import com.umeng.commonsdk.utils.UMUtils
import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.wLog
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lib.comment.AutoServiceManager

class AppApplication : BaseApplication() {
    override fun onCreate() {
        super.onCreate()

        //加载信通院oaid库
        val identification = AutoServiceManager.getXinTongIdentification()
        identification?.loadLibrary()

        PushHelper.preInit(this)

        // The main process skips this loop. Other processes check the agreement flag once a
        // second, up to 181 times (0..180 inclusive). If the user has not agreed after about three
        // minutes, the loop ends and PushHelper.init is never called there.
        if (!UMUtils.isMainProgress(this)) {
            //非主进程，等待用户同意协议后再初始化推送
            GlobalScope.launch {
                iLog("开始进入子进程初始化")
                for (i in 0..180) {
                    if (AgreementDialog.getIsAgreement(this@AppApplication)) {
                        iLog("已同意")
                        PushHelper.init(this@AppApplication)
                        break
                    }
                    iLog("未同意")
                    delay(1000)
                }
            }
        }
        registerActivityLifecycleCallbacks(LifecycleCallbacks.instance)
        UserInfo2.visitorLogin()//先使用默认的游客账号登录

        // Captured before it is replaced, so the new handler can log the stack trace and then
        // still pass the crash on. Without this chaining, the previous handler would never see the
        // exception.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            eLog(e.stackTraceToString(), "闪退")
            defaultUncaughtExceptionHandler?.uncaughtException(t, e)
        }
        EnterAppPayDialogUtil.init()

        //获得保持cpu工作的唤醒锁，进入后台时持有，回到前台时释放
        val powerManager = BaseConstant.context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock =
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag")
        // Set in enterBackstage and cleared in appEnterForeground, so a release is only attempted
        // after a background entry has happened.
        var lockHeld = false
        LifecycleCallbacks.instance.addFrontBackstageListener(object :
            LifecycleCallbacks.AppFrontBackstage {
            override fun appEnterForeground(activity: Activity) {
                iLog("释放唤醒锁")
                if (lockHeld) {
                    try {
                        wakeLock.release()
                    } catch (e: Exception) {
                        wLog(e.stackTraceToString())
                    } finally {
                        lockHeld = false
                    }
                }
            }

            override fun enterBackstage(activity: Activity) {
                iLog("获得唤醒锁")
                try {
                    wakeLock.acquire()
                } catch (e: Exception) {
                    wLog(e.stackTraceToString())
                } finally {
                    lockHeld = true
                }
            }
        })
    }
}
