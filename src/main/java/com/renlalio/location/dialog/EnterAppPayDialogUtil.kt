/*
 * Shows the pay tip dialog to non-VIP users when the alert switch is on. It shows once on the
 * first HomeActivity start after launch, and again when the app returns to the foreground after a
 * long enough absence. init registers the lifecycle listener. The isOpenApp flag splits the launch
 * path from later foreground events.
 */
package com.renlalio.location.dialog

import android.app.Activity

import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.openVip

object EnterAppPayDialogUtil {

    private val appEnterQuitListener = object : LifecycleCallbacks.AppEnterQuit {
        override fun enterForeground(activity: Activity, time: Long) {
            // Foreground events are ignored until HomeActivity has started once, so the launch
            // path and this path never both fire at startup.
            if (isOpenApp) return
            // The configured seconds become milliseconds, and time is compared against that value;
            // for example, 600 gives 600000.
            payTipInterval = PagerEnum.alertSwitch.time * 1000L
            if(time > payTipInterval){
                showPayTipDialog(activity)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            if (!isOpenApp) return
            if (isOpenApp && activity is HomeActivity) {
                // The flag is cleared before showing, so later starts of HomeActivity do not show
                // the tip again.
                isOpenApp = false
                showPayTipDialog(activity)
            }
        }
    }
    private var isOpenApp: Boolean = true
    private var payTipInterval = 600000L

    fun init() {
        LifecycleCallbacks.instance.addEnterQuitListener(appEnterQuitListener)
    }

    private fun showPayTipDialog(activity: Activity) {
        //非会员
        if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
            PayTipDialog(activity, PayTipDialog.PayTipType.place).apply {
                // The lambda's value is openVip's result, and PayTipDialog uses it to decide
                // whether to dismiss.
                nextBtnAction = {
                    activity.openVip()
                }
            }.show()
        }
    }

}
