/*
 * Shows a "place" PayTipDialog to non-VIP users while the remote alert switch is on. It shows once
 * when HomeActivity first starts. After that, it shows whenever the app returns to the foreground
 * with a time value above the configured interval. init() must run before activities start so the
 * listener sees that first start. Flipping isOpenApp to false hands control from the start path to
 * the foreground path.
 */
package com.gardalix.position.dialog

import android.app.Activity
import com.gardalix.position.activity.HomeActivity
import com.gardalix.position.openVip
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum

object EnterAppPayDialogUtil {
    private var isOpenApp = true
    /**
     * Overwritten from alertSwitch.time × 1000 on each foreground entry before it is compared. For
     * example, a time of 300 gives 300000.
     */
    private var payTipInterval = 10 * 60 * 1000L

    private val appEnterQuitListener = object : LifecycleCallbacks.AppEnterQuit {
        override fun enterForeground(activity: Activity, time: Long) {
            if (isOpenApp) return
            payTipInterval = PagerEnum.alertSwitch.time * 1000L
            if (time > payTipInterval) showPayTipDialog(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            if (!isOpenApp) return
            if (isOpenApp && activity is HomeActivity) {
                isOpenApp = false
                showPayTipDialog(activity)
            }
        }

    }

    fun init() {
        LifecycleCallbacks.instance.addEnterQuitListener(appEnterQuitListener)
    }

    private fun showPayTipDialog(activity: Activity) {
        if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
            val dialog = PayTipDialog(activity, PayTipDialog.PayTipType.place)
            dialog.setNextBtnAction {
                openVip(activity)
            }
            dialog.show()
        }
    }
}
