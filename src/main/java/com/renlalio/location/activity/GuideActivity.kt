/*
 * Runs a three-step onboarding screen driven by the Guide enum: the next button advances start →
 * next → end and redraws the texts and background for the new step. On the last step it opens
 * HomeActivity, records that onboarding is finished in SPUtil under IS_GUIDE_KEY, and closes
 * itself. isGuide reads that same flag back.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.R
import kotlinx.android.synthetic.main.activity_guide.*

class GuideActivity : AppCompatActivity(R.layout.activity_guide) {


    companion object {

        private const val GUIDE_KEY = "guide_key"

        /**
         * Stores only the enum constant's name under GUIDE_KEY. onCreate always begins at
         * Guide.start whatever extra is passed.
         */
        fun getIntent(context: Context, guide: Guide): Intent {
            val intent = Intent(context, GuideActivity::class.java)
            intent.putExtra(GUIDE_KEY, guide.name)
            return intent
        }

        private const val IS_GUIDE_KEY = "is_guide_key"

        /**
         * Returns the flag that the end step writes as true. It stays at whatever getBoolean
         * yields by default until onboarding has been completed once.
         */
        fun isGuide(): Boolean {
            return SPUtil.instance.getBoolean(IS_GUIDE_KEY)
        }

    }

    // Constant order is the step order. bg is a drawable resource id loaded with Glide on each
    // advance, and nextText is the button label for that step.
    enum class Guide(val bg:Int,val title:String,val des:String,val nextText:String) {
        start(R.mipmap.ic_guide_1, "地点通知", "离开/到达地点通知", "下一步"),
        next(R.mipmap.ic_guide_2, "实时查看", "好友轨迹，获取7天历史位置", "下一步"),
        end(R.mipmap.ic_guide_3, "一键求助", "随时随地守护TA的安全", "立即体验");
    }

    private var guide = Guide.start

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        text1.text = guide.title
        text2.text = guide.des
        next.text = guide.nextText
        // The three radio buttons act as a page indicator, and each click checks the one for the
        // new step.
        radioButton1.isChecked=true

        next.setOnClickListener {

            when(guide){
                Guide.start -> {
                    radioButton2.isChecked=true
                    guide = Guide.next
                }
                Guide.next -> {
                    radioButton3.isChecked=true
                    guide = Guide.end
                }
                Guide.end -> {
                    startActivity(Intent(this, HomeActivity::class.java))
                    SPUtil.instance.putBoolean(IS_GUIDE_KEY,true)//关闭引导
                    finish()
                    // Returning here skips the redraw below, since the activity is already
                    // finishing.
                    return@setOnClickListener
                }
            }
            Glide.with(this).load(guide.bg).into(guideBg)
            text1.text = guide.title
            text2.text = guide.des
            next.text = guide.nextText
        }


    }


}
