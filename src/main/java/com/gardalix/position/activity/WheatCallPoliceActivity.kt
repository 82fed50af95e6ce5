/*
 * Lets the user pick a caller name, ring, vibration, voice content and delay for a simulated
 * incoming call, then opens IncomingCallActivity with those choices. Each settings row opens its
 * own picker screen for a result. onActivityResult routes each reply by request code into a
 * property whose setter refreshes the matching label. A delayed start posts the launch on
 * BaseConstant.mainHandler and runs a countdown on the button, and onDestroy cancels both. An OK
 * result from the call screen finishes this activity.
 */
package com.gardalix.position.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.HandlerCompat
import com.gardalix.position.R
import com.gardalix.position.media.CallPhoneVoice
import com.renlalio.baselibrary.BaseConstant

class WheatCallPoliceActivity : AppCompatActivity(R.layout.activity_wheat_call_police) {

    /**
     * Request codes that tell onActivityResult which screen replied; TO_CALL_CODE marks the
     * incoming-call screen, whose OK result closes this activity.
     */
    companion object {
        private const val CALL_PERSON_CODE = 11
        private const val RING_TONE_CODE = 12
        private const val CALL_CONTENT_CODE = 13
        private const val CALL_TIME_CODE = 14
        private const val TO_CALL_CODE = 99
    }

    private var countDownTimer: CountDownTimer? = null

    private var callPerson: String = "老公"
        set(value) {
            field = value
            findViewById<TextView>(R.id.policeText)?.text = value
        }

    private var ring: CallPhoneVoice.Ring = CallPhoneVoice.Ring.default
        set(value) {
            field = value
            findViewById<TextView>(R.id.ringText)?.text = value.title
        }

    /**
     * Not shown on this screen; it is sent to RingToneActivity, read back from its result, and
     * forwarded to the call screen.
     */
    private var vibrate: Boolean = true

    private var voiceContent = CallPhoneVoice.VoiceContent.voiceCotent1
        set(value) {
            field = value
            findViewById<TextView>(R.id.voiceContentText)?.text = value.title
        }

    private var delayTime = CallPhoneVoice.DelayTime.immediately
        set(value) {
            field = value
            findViewById<TextView>(R.id.callTimeText)?.text = value.title
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Property initializers skip the custom setters, so onCreate writes the initial ring,
        // content and delay titles itself; only later assignments refresh labels through the
        // setters.
        findViewById<TextView>(R.id.voiceContentText)?.text = voiceContent.title
        findViewById<TextView>(R.id.ringText)?.text = ring.title
        findViewById<TextView>(R.id.callTimeText)?.text = delayTime.title
        initListener()
    }

    private fun initListener() {
        //给谁打电话
        findViewById<RelativeLayout>(R.id.caller).setOnClickListener {
            startActivityForResult(CallPersonActivity.getIntent(this,callPerson), CALL_PERSON_CODE)
        }
        //铃声与震动
        findViewById<RelativeLayout>(R.id.ringtoneVibrations).setOnClickListener {
            startActivityForResult(RingToneActivity.getIntent(this, ring, vibrate), RING_TONE_CODE)
        }
        //通话内容
        findViewById<RelativeLayout>(R.id.callContent).setOnClickListener {
            startActivityForResult(CallContentActivity.getIntent(this, voiceContent), CALL_CONTENT_CODE)
        }
        //通话时间
        findViewById<RelativeLayout>(R.id.callTime).setOnClickListener {
            startActivityForResult(CallTimeActivity.getIntent(this, delayTime), CALL_TIME_CODE)
        }
        //开始来电
        findViewById<TextView>(R.id.startCall).setOnClickListener {
            // time is in seconds: 0 opens the call screen at once, a positive value schedules it,
            // and a negative value does nothing.
            if (delayTime.time == 0) {
                startActivityForResult(
                        IncomingCallActivity.getIntent(this@WheatCallPoliceActivity,callPerson, ring, vibrate, voiceContent),
                        TO_CALL_CODE
                )
            } else if (delayTime.time > 0) {
                // Copies the settings at tap time, so changes made during the countdown do not
                // alter the call that is already scheduled.
                val callPersonTmp = callPerson
                val ringTmp = ring
                val vibrateTmp = vibrate
                val voiceContentTmp = voiceContent
                // Posted with this screen as its token, so onDestroy can remove it.
                HandlerCompat.postDelayed(BaseConstant.mainHandler, {
                    val intent = IncomingCallActivity.getIntent(BaseConstant.context, callPersonTmp, ringTmp, vibrateTmp,voiceContentTmp)
                    this@WheatCallPoliceActivity.startActivityForResult(intent, TO_CALL_CODE)
                }, this, delayTime.time*1000L)
                // The button stays disabled until the countdown ends. For example, a 5-second
                // delay posts the launch for 5000 ms and starts a 5000 ms timer ticking every 1000
                // ms, so the label counts down roughly 5s, 4s and so on. onFinish restores the
                // label and re-enables the button.
                findViewById<TextView>(R.id.startCall).isEnabled = false
                // Stops any earlier timer before the reference is replaced, so only one countdown
                // updates the button.
                countDownTimer?.cancel()
                countDownTimer = object : CountDownTimer(delayTime.time*1000L, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        findViewById<TextView>(R.id.startCall).text = "发起来电" + millisUntilFinished / 1000 + "s"
                    }

                    override fun onFinish() {
                        findViewById<TextView>(R.id.startCall).isEnabled = true
                        findViewById<TextView>(R.id.startCall).text = "发起来电"
                    }
                }.apply { start() }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed picker leaves every setting unchanged.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            CALL_PERSON_CODE -> {
                // A missing or empty name returns early and keeps the current caller.
                callPerson = (data?.getStringExtra(CallPersonActivity.CALL_PERSON_KEY)?.takeIf { it.isNotEmpty()}) ?: return
            }
            RING_TONE_CODE -> {
                // A null data intent keeps the current ring and vibrate values; parseVibrate also
                // gets the current vibrate value as its fallback argument.
                ring = data?.let { RingToneActivity.parseRingTone(it) } ?: ring
                vibrate = data?.let { RingToneActivity.parseVibrate(it, vibrate) } ?: vibrate
            }
            CALL_CONTENT_CODE -> {
                voiceContent = data?.let { CallContentActivity.parseVoiceContent(it) } ?: voiceContent
            }
            CALL_TIME_CODE -> {
                delayTime = data?.let { CallTimeActivity.parseDelayTime(it) } ?: delayTime
            }
            TO_CALL_CODE -> {
                finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        BaseConstant.mainHandler.removeCallbacksAndMessages(this)
    }

}
