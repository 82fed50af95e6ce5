/*
 * Lets the user pick one of four call delay options and hands the choice back to the caller. The
 * caller launches it with getIntent, and the screen preselects the delay that was passed in.
 * Tapping a row deselects the others and stores that row's enum value. finish sets RESULT_OK with
 * the chosen name, which parseDelayTime turns back into the enum.
 */
package com.gardalix.position.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.gardalix.position.R
import com.gardalix.position.media.CallPhoneVoice

class CallTimeActivity : AppCompatActivity(R.layout.activity_call_time) {

    private var delayTime = CallPhoneVoice.DelayTime.immediately

    /**
     * Lazy so the views are looked up only when first used after super.onCreate has inflated the
     * layout; that first use also fills the four labels with each option's des text.
     */
    private val delayViewToEnum by lazy {
        findViewById<TextView>(R.id.time1).text = CallPhoneVoice.DelayTime.immediately.des
        findViewById<TextView>(R.id.time2).text = CallPhoneVoice.DelayTime.delay1.des
        findViewById<TextView>(R.id.time3).text = CallPhoneVoice.DelayTime.delay2.des
        findViewById<TextView>(R.id.time4).text = CallPhoneVoice.DelayTime.delay3.des

        arrayOf(findViewById<RelativeLayout>(R.id.immediately) to CallPhoneVoice.DelayTime.immediately,
            findViewById<RelativeLayout>(R.id.delay1) to CallPhoneVoice.DelayTime.delay1,
            findViewById<RelativeLayout>(R.id.delay2) to CallPhoneVoice.DelayTime.delay2,
            findViewById<RelativeLayout>(R.id.delay3) to CallPhoneVoice.DelayTime.delay3
        )
    }

    companion object {

        private const val DELAY_KEY = "delay_k"

        fun getIntent(context: Context, delayTime: CallPhoneVoice.DelayTime): Intent {
            return Intent(context, CallTimeActivity::class.java).apply {
                putExtra(DELAY_KEY, delayTime.name)
            }
        }

        fun parseDelayTime(intent: Intent): CallPhoneVoice.DelayTime? {
            // An absent extra, an empty string or a name matching no constant all give null
            // instead of throwing.
            return intent.getStringExtra(DELAY_KEY).takeIf { !it.isNullOrEmpty() }?.let {
                try {
                    CallPhoneVoice.DelayTime.valueOf(it)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown value in the intent keeps the default delay
        try {
            // A missing extra falls back to the immediately name, so that case never reaches the
            // catch.
            delayTime = CallPhoneVoice.DelayTime.valueOf(
                intent?.getStringExtra(DELAY_KEY) ?: CallPhoneVoice.DelayTime.immediately.name
            )
        } catch (e: Exception) {
        }

        initListener()

        // Highlights the row for the starting delay; if none matches, no row starts selected.
        delayViewToEnum.firstOrNull { it.second == delayTime }?.first?.isSelected = true
    }


    private fun initListener() {
        delayViewToEnum.forEach { pair ->
            pair.first.setOnClickListener {
                // Clearing every row first leaves exactly one row selected.
                delayViewToEnum.forEach {
                    it.first.isSelected = false
                }

                it.isSelected = true
                delayTime = pair.second
            }
        }
    }

    override fun finish() {
        val intent = Intent()
        // Uses the same key as getIntent, so parseDelayTime can read this result intent.
        intent.putExtra(DELAY_KEY, delayTime.name)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }
}
