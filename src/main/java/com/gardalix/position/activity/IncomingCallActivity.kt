/*
 * Shows a simulated incoming-call screen built from Intent extras, then plays recorded voice
 * content once the user answers. getIntent writes the caller name, ring, vibrate flag and voice
 * content into extras, and the lazy properties read them back on first use. onCreate fills in the
 * name and starts the ringing state. The agree button switches to the call state through
 * playOnPhone, which stops vibration and the ringtone before starting the content player.
 * onDestroy cancels vibration and stops both players whichever state the screen reached.
 */
package com.gardalix.position.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import com.gardalix.position.R
import com.gardalix.position.media.CallPhoneVoice
import com.gardalix.position.media.MediaPlayerWrapper
import com.gyf.immersionbar.ImmersionBar

class IncomingCallActivity : AppCompatActivity(R.layout.activity_incoming_call) {
    /**
     * Without the extra, the displayed caller falls back to a fixed built-in name.
     */
    private val callPerson: String by lazy {
        intent?.getStringExtra(KEY_CALL_PERSON_KEY) ?: "老公"
    }
    /**
     * The extra holds an enum constant name, and valueOf throws IllegalArgumentException if it
     * matches no Ring constant; that includes the fallback name.
     */
    private val ring: CallPhoneVoice.Ring by lazy {
        val name = intent?.getStringExtra(KEY_RING) ?: "default"
        CallPhoneVoice.Ring.valueOf(name)
    }
    /**
     * Vibration is on unless the extra is explicitly false.
     */
    private val vibrate: Boolean by lazy {
        intent?.getBooleanExtra(KEY_VIBRATE_KEY, true) ?: true
    }
    private val voiceContent: CallPhoneVoice.VoiceContent by lazy {
        val name = intent?.getStringExtra(KEY_VOICE_CONTENT)
            ?: CallPhoneVoice.VoiceContent.voiceCotent1.name
        CallPhoneVoice.VoiceContent.valueOf(name)
    }
    private val vibrateManager by lazy {
        getSystemService(VIBRATOR_SERVICE) as Vibrator
    }

    private val ringToneMedia by lazy {
        MediaPlayerWrapper(ring.assetsName)
    }
    private val contentMedia by lazy {
        MediaPlayerWrapper(voiceContent.assetsName)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarDarkFont(false).init()

        findViewById<TextView>(R.id.callName).text = callPerson
        initListener()
        playRingTone()
    }

    private fun initListener() {
        // Rejecting returns RESULT_OK to the caller before finishing, while the hang-up button
        // below finishes without setting a result.
        findViewById<LinearLayout>(R.id.reject).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        findViewById<LinearLayout>(R.id.agree).setOnClickListener {
            playOnPhone()
        }
        findViewById<ImageView>(R.id.guaduan).setOnClickListener {
            finish()
        }
    }

    private fun playRingTone() {
        findViewById<Group>(R.id.ringTone).isVisible = true
        findViewById<Group>(R.id.runCall).isVisible = false
        //开启振动
        if (vibrate) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A waveform with repeat index 0 loops until cancel() is called: 300 ms silent,
                // 1000 ms at default amplitude, 300 ms silent, then back to the start.
                vibrateManager.vibrate(
                    VibrationEffect.createWaveform(
                        longArrayOf(300, 1000, 300),
                        intArrayOf(0, VibrationEffect.DEFAULT_AMPLITUDE, 0),
                        0
                    )
                )
            } else {
                // On older API levels the same pattern is used. The array alternates off and on
                // durations starting with off, and it repeats from index 0.
                vibrateManager.vibrate(longArrayOf(300, 1000, 300), 0)
            }
        }

        if (!ringToneMedia.resume()) {
            ringToneMedia.play()
        }
    }

    private fun playOnPhone() {
        findViewById<Group>(R.id.ringTone).isVisible = false
        findViewById<Group>(R.id.runCall).isVisible = true
        //关闭振动
        vibrateManager.cancel()
        //关闭铃音
        ringToneMedia.stop()
        //开启内容
        if (!contentMedia.resume()) {
            //如果没有被start过则播放内容
            contentMedia.play(isLooping = false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        vibrateManager.cancel()//关闭振动
        ringToneMedia.stop()//关闭铃音
        contentMedia.stop()//关闭内容
    }

    companion object {
        private const val KEY_CALL_PERSON_KEY = "person_key"
        private const val KEY_RING = "ring_key"
        private const val KEY_VIBRATE_KEY = "vibrate_key"
        private const val KEY_VOICE_CONTENT = "voice_content_key"
        /**
         * The extra keys are private, so this is the way to build an Intent this activity can
         * read. Enums are passed by name and rebuilt with valueOf.
         */
        fun getIntent(
            context: Context,
            callPerson: String,
            ring: CallPhoneVoice.Ring,
            vibrate: Boolean,
            voiceContent: CallPhoneVoice.VoiceContent
        ) =
            Intent(context, IncomingCallActivity::class.java).apply {
                putExtra(KEY_CALL_PERSON_KEY, callPerson)
                putExtra(KEY_RING, ring.name)
                putExtra(KEY_VIBRATE_KEY, vibrate)
                putExtra(KEY_VOICE_CONTENT, voiceContent.name)
            }
    }
}
