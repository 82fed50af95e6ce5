/*
 * Shows a mock incoming call screen with a caller name, a ringing panel and an in-call panel,
 * driven by vibration and two audio players. getIntent packs the caller, ring, vibrate flag and
 * voice content into extras, and the lazy properties read them back the first time they are used.
 * onCreate shows the name and starts ringing. Answering swaps to the in-call panel, stops the ring
 * and vibration, and starts the voice content. onDestroy stops all of them.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.renlalio.location.R
import com.renlalio.location.media.CallPhoneVoice.Ring
import com.renlalio.location.media.CallPhoneVoice.VoiceContent
import com.renlalio.location.media.MediaPlayerWrapper
import kotlinx.android.synthetic.main.activity_incoming_call.*

class IncomingCallActivity : AppCompatActivity(R.layout.activity_incoming_call) {

    companion object {
        private const val PERSON_KEY = "person_key"
        private const val RING_KEY = "ring_key"
        private const val VIBRATE_KEY = "vibrate_key"
        private const val VOICE_CONTENT_KEY = "voice_content_key"

        /**
         * Enums are stored by name, so the receiving side turns them back with valueOf on the same
         * enum type.
         */
        fun getIntent(
            context: Context,
            callPerson: String,
            ring: Ring,
            vibrate: Boolean,
            voiceContent: VoiceContent
        ) = Intent(context, IncomingCallActivity::class.java).apply {
            putExtra(PERSON_KEY, callPerson)
            putExtra(RING_KEY, ring.name)
            putExtra(VIBRATE_KEY, vibrate)
            putExtra(VOICE_CONTENT_KEY, voiceContent.name)
        }
    }

    private val callPerson :String  by lazy {
       intent?.getStringExtra(PERSON_KEY)?:"老公"

    }
    // valueOf needs the extra, or the fallback string, to equal a Ring constant name exactly; a
    // name with no match throws.
    private val ring:Ring  by lazy {
        Ring.valueOf(intent?.getStringExtra(RING_KEY)?:"default")
    }
    private val vibrate:Boolean  by lazy {
        intent?.getBooleanExtra(VIBRATE_KEY,true)?:true
    }
    private val voiceContent: VoiceContent  by lazy {
        VoiceContent.valueOf(intent?.getStringExtra(VOICE_CONTENT_KEY)?:"voiceCotent1")
    }

    private val vibrateManager :Vibrator by lazy {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
    private val ringToneMedia :MediaPlayerWrapper by lazy {
        MediaPlayerWrapper(ring.assetsName)
    }

    private val contentMedia :MediaPlayerWrapper by lazy {
        MediaPlayerWrapper(voiceContent.assetsName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        callName.text = callPerson
        initListener()
        playRingTone()
    }

    private fun initListener() {
        reject.setOnClickListener {
            // Reject reports RESULT_OK to a caller that started this activity for a result, while
            // the hang-up button below finishes without setting a result.
            setResult(Activity.RESULT_OK)
            finish()
        }
        agree.setOnClickListener {
            playOnPhone()
        }
        guaduan.setOnClickListener {
            finish()
        }
    }

    private fun playRingTone() {
        ringTone.visibility = View.VISIBLE
        runCall.visibility = View.GONE
        /*震动*/
        if(vibrate){
            // Both branches repeat the pattern from index 0 until cancel() is called: 300 ms off,
            // 1000 ms on, 300 ms off, so each cycle lasts 1.6 s.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O){
                vibrateManager.vibrate(VibrationEffect.createWaveform(longArrayOf(300,1000,300),intArrayOf(0,VibrationEffect.DEFAULT_AMPLITUDE,0),0))
            }else{
                vibrateManager.vibrate(longArrayOf(300,1000,300),0)
            }
        }
        // play() is called only when resume() returns false.
        if(!ringToneMedia.resume()){
            ringToneMedia.play()
        }

    }

    private fun playOnPhone() {
        ringTone.visibility = View.GONE
        runCall.visibility = View.VISIBLE
        // The vibration repeats indefinitely, so it has to be cancelled here and again in
        // onDestroy.
        vibrateManager.cancel()
        ringToneMedia.stop()
        if(!contentMedia.resume()){
            contentMedia.play(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        vibrateManager.cancel()
        ringToneMedia.stop()
        contentMedia.stop()
    }
}
