/*
 * Shows the splash screen and asks for agreement. Only after the user agrees does it initialise
 * map, push and analytics, and then it moves on after a delay. The ad config and IP requests are
 * sent straight away, without waiting for agreement.
 */
package com.gardalix.position

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.activity.GuideActivity
import com.gardalix.position.activity.HomeActivity
import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.wz.location.map.WzMap
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.baselibrary.utils.clickStatistics

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)//状态栏颜色
            .statusBarDarkFont(true)//黑色字体
            .init()
        AgreementDialog.showDialog(this) {
            WzMap.init(this)
            PushHelper.init(this)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
            clickStatistics("99999_activation")
            gotoNext()
        }
        AdUtil.askADConfig()
        AdUtil.askIp(1757318080764)
    }

    private fun gotoNext() {
        // Navigates 1500 ms later unless the activity is already finishing. It opens HomeActivity
        // when GuideActivity.isGuide() is true and the start guide otherwise, then finishes so
        // that Back does not return here.
        BaseConstant.mainHandler.postDelayed({
            if (!isFinishing) {
                if (GuideActivity.isGuide()) {
                    startActivity(Intent(this, HomeActivity::class.java))
                } else {
                    startActivity(GuideActivity.getIntent(this, GuideActivity.Guide.start))
                }
                finish()
            }
        }, 1500)
    }
}
