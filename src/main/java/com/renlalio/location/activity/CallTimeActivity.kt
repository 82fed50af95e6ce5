/*
 * Lets the user choose one of four delay options and returns the choice to the caller. The choice
 * travels as an enum name under one private extra key: getIntent writes it for the launch,
 * onCreate reads it to preselect a row, finish writes the current choice back, and parseDelayTime
 * reads that result. Tapping a row clears the others and records its option; nothing else happens
 * until the screen closes.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R
import com.renlalio.location.media.CallPhoneVoice

class CallTimeActivity : AppCompatActivity(R.layout.activity_call_time) {

    /**
     * Stays immediately when the launch extra is missing or is not a valid enum name.
     */
    private var delayTime = CallPhoneVoice.DelayTime.immediately

    /**
     * Built on first access, which must come after super.onCreate has set the layout; that access
     * also writes each option's text into its label.
     */
    private val delayViewToEnum: Array<Pair<RelativeLayout,CallPhoneVoice.DelayTime>> by lazy {
        findViewById<TextView>(R.id.time1).setText(CallPhoneVoice.DelayTime.immediately.des)
        findViewById<TextView>(R.id.time2).setText(CallPhoneVoice.DelayTime.delay1.des)
        findViewById<TextView>(R.id.time3).setText(CallPhoneVoice.DelayTime.delay2.des)
        findViewById<TextView>(R.id.time4).setText(CallPhoneVoice.DelayTime.delay3.des)
        arrayOf(
            findViewById<RelativeLayout>(R.id.immediately) to CallPhoneVoice.DelayTime.immediately,
            findViewById<RelativeLayout>(R.id.delay1) to CallPhoneVoice.DelayTime.delay1,
            findViewById<RelativeLayout>(R.id.delay2) to CallPhoneVoice.DelayTime.delay2,
            findViewById<RelativeLayout>(R.id.delay3) to CallPhoneVoice.DelayTime.delay3
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // A missing extra falls back to immediately; an unknown name makes valueOf throw,
            // which the empty catch swallows.
            val delayValue = intent?.getStringExtra(DELAY_KEY)?:CallPhoneVoice.DelayTime.immediately.name
            delayTime = CallPhoneVoice.DelayTime.valueOf(delayValue)
        } catch (e: Exception) { }

        initListener()

        //select default delay
        delayViewToEnum.firstOrNull { it.second == delayTime }?.first?.isSelected = true
    }

    private fun initListener(){
        delayViewToEnum.forEach { delayTimeAndView ->
            delayTimeAndView.first.setOnClickListener {
                // Clearing every row first keeps exactly one row selected.
                delayViewToEnum.forEach { it.first.isSelected = false }
                it.isSelected = true
                delayTime = delayTimeAndView.second
            }
        }
    }

    /**
     * Every finish reports RESULT_OK with the current option, so the caller always receives a
     * delay.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra(DELAY_KEY,delayTime.name)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    companion object{
        private const val DELAY_KEY = "delay_k"

        fun getIntent(
            context: Context,
            delayTime: CallPhoneVoice.DelayTime
        ): Intent {
            val intent = Intent(context, CallTimeActivity::class.java)
            intent.putExtra(DELAY_KEY, delayTime.name)
            return intent
        }

        /**
         * Returns null for an absent, empty or unknown name; for example "delay2" gives delay2 and
         * "abc" gives null.
         */
        fun parseDelayTime(intent: Intent): CallPhoneVoice.DelayTime? {
            var delayTime: CallPhoneVoice.DelayTime? = null
            val delay = intent.getStringExtra(DELAY_KEY)
            if (delay != null && delay.isNotEmpty()) {
                try { delayTime = CallPhoneVoice.DelayTime.valueOf(delay) } catch (e: Exception) { delayTime = null }
            }
            return delayTime
        }
    }
}
