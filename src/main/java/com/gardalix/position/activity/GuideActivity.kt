/*
 * Runs a three-page onboarding walk-through. Each tap of the next button moves the Guide enum from
 * start to next to end, checks the matching radio button, and reloads the background, title,
 * description and button text from that value. On the last page it opens HomeActivity, stores the
 * flag that isGuide reads, and closes itself.
 */
package com.gardalix.position.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.gardalix.position.R
import com.renlalio.baselibrary.utils.SPUtil
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : AppCompatActivity(R.layout.activity_guide) {
    // Starts on the first page, and only the click handler changes it.
    private var guide = Guide.start

    companion object {
        private const val GUIDE_KEY = "guide_key"
        private const val IS_GUIDE_KEY = "is_guide_key"

        fun getIntent(context: Context, guide: Guide): Intent {
            // Stores the enum's name under GUIDE_KEY.
            return Intent(context, GuideActivity::class.java).also { it.putExtra(GUIDE_KEY, guide.name) }
        }

        /**
         * Reads the flag that is written when the last page is confirmed.
         */
        fun isGuide(): Boolean {
            return SPUtil.getInstance().getBoolean(IS_GUIDE_KEY)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        text1.text = guide.title
        text2.text = guide.des
        next.text = guide.nextText


        radioButton1.isChecked = true
        next.setOnClickListener {
            // Moves forward one step per tap. For example, start goes to next and checks
            // radioButton2, and then the shared lines below refresh the views from the new value.
            when (guide) {
                Guide.start -> {
                    radioButton2.isChecked = true
                    guide = Guide.next
                }
                Guide.next -> {
                    radioButton3.isChecked = true
                    guide = Guide.end
                }
                Guide.end -> {
                    startActivity(Intent(this, HomeActivity::class.java))
                    SPUtil.getInstance().putBoolean(IS_GUIDE_KEY, true)
                    finish()
                    // Skips the view refresh below, because the activity is already finishing.
                    return@setOnClickListener
                }
            }
            Glide.with(this).load(guide.bg).into(guideBg)
            text1.text = guide.title
            text2.text = guide.des
            next.text = guide.nextText
        }
    }

    // The declaration order gives the page order, and bg is a mipmap resource id that Glide loads.
    enum class Guide(val bg: Int, val title: String, val des: String, val nextText: String) {
        start(R.mipmap.ic_guide_1, "地点通知", "离开/到达地点通知", "下一步"),
        next(R.mipmap.ic_guide_2, "实时查看", "好友轨迹，获取7天历史位置", "下一步"),
        end(R.mipmap.ic_guide_3, "一键求助", "随时随地守护TA的安全", "立即体验")
    }
}
