/*
 * Lets the user choose one of four ring tones, preview it, and switch ringing and vibration on or
 * off, then returns the choice to the caller as an activity result. The companion builds the
 * launch intent and reads the result back, using the same two extra keys in both directions.
 * onCreate reads the incoming extras, sets the switches, wires the listeners, then marks the
 * current row as selected. ringToneMedia holds the one preview player: a newly chosen row stops
 * the old player, and onDestroy stops the last one. finish() turns the state into the result, and
 * reports notRing whenever the ring switch is off.
 */
package com.renlalio.location.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.renlalio.location.R
import com.renlalio.location.media.CallPhoneVoice
import com.renlalio.location.media.MediaPlayerWrapper

class RingToneActivity : AppCompatActivity(R.layout.activity_ring_tone) {

    /**
     * Null until a row is first tapped.
     */
    private var ringToneMedia: MediaPlayerWrapper? = null
    /**
     * Only the ring switch's listener changes this, so it stays true unless the user turns ringing
     * off.
     */
    private var ring = true
    private var vibrate = true
    private var ringTone = CallPhoneVoice.Ring.default

    // Fills in the tone titles and maps each tone row to its ring tone
    private val ringViewToEnum by lazy {
        // The lazy block runs once, on first access from the forEach in initListener. The layout
        // from the constructor is in place by then, so these lookups succeed.
        findViewById<TextView>(R.id.ringToneText1).text = CallPhoneVoice.Ring.default.title
        findViewById<TextView>(R.id.ringToneText2).text = CallPhoneVoice.Ring.ring1.title
        findViewById<TextView>(R.id.ringToneText3).text = CallPhoneVoice.Ring.ring2.title
        findViewById<TextView>(R.id.ringToneText4).text = CallPhoneVoice.Ring.ring3.title
        arrayOf(
            findViewById<RelativeLayout>(R.id.ringTone1) to CallPhoneVoice.Ring.default,
            findViewById<RelativeLayout>(R.id.ringTone2) to CallPhoneVoice.Ring.ring1,
            findViewById<RelativeLayout>(R.id.ringTone3) to CallPhoneVoice.Ring.ring2,
            findViewById<RelativeLayout>(R.id.ringTone4) to CallPhoneVoice.Ring.ring3,
        )
    }

    companion object{

        private const val VIBRATE_KEY = "vibrate_k"
        private const val RING_TONE_KEY = "ring_tone_k"

        /**
         * The ring tone travels as its enum name, so parseRingTone can turn it back with valueOf.
         */
        fun getIntent(
            context:Context,
            ring:CallPhoneVoice.Ring,
            vibrate:Boolean)
            = Intent(context,RingToneActivity::class.java).apply{
                putExtra(RING_TONE_KEY,ring.name)
                putExtra(VIBRATE_KEY,vibrate)
            }

        /**
         * Returns null if the extra is missing, empty, or not a Ring name, because valueOf throws
         * for an unknown name and that is caught here.
         */
        fun parseRingTone(intent: Intent): CallPhoneVoice.Ring? {
            val ringTone = intent.getStringExtra(RING_TONE_KEY)
            if(!ringTone.isNullOrEmpty()){
                try {
                    return CallPhoneVoice.Ring.valueOf(ringTone)
                }catch (e:Exception){  }
            }
            return null
        }

        /**
         * Returns def when the extra is absent.
         */
        fun parseVibrate(intent: Intent,def:Boolean):Boolean{
            return intent.getBooleanExtra(VIBRATE_KEY,def)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Vibration defaults to true when there is no intent extra.
        vibrate = intent?.getBooleanExtra(VIBRATE_KEY,true)?:true
        try {
            // A missing name falls back to default. An unknown name throws, and ringTone keeps its
            // initial default.
            ringTone = CallPhoneVoice.Ring.valueOf(intent?.getStringExtra(RING_TONE_KEY)?:"default")
        }catch (error:Exception){  }

        // This runs before initListener, so setting isChecked does not reach the ring field. A
        // notRing tone still comes back from finish as notRing, because ringTone itself already
        // holds it.
        findViewById<SwitchCompat>(R.id.ringSwitch).isChecked = ringTone!= CallPhoneVoice.Ring.notRing

        if(findViewById<SwitchCompat>(R.id.ringSwitch).isChecked){
            findViewById<LinearLayout>(R.id.ringToneView).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.ringToneView).visibility = View.GONE
        }

        initListener()

        // No row maps to notRing, so in that case no row is selected.
        ringViewToEnum.firstOrNull { it.second == ringTone }?.first?.run {
            isSelected = true
        }

        findViewById<SwitchCompat>(R.id.vibrateSwitch).isChecked = vibrate

    }

    private fun initListener() {

        findViewById<SwitchCompat>(R.id.ringSwitch).setOnCheckedChangeListener { _, ring ->
            this@RingToneActivity.ring = ring
            if(ring){
                findViewById<LinearLayout>(R.id.ringToneView).visibility = View.VISIBLE
            }else{
                findViewById<LinearLayout>(R.id.ringToneView).visibility = View.GONE
            }
        }

        findViewById<SwitchCompat>(R.id.vibrateSwitch).setOnCheckedChangeListener { _, vibrate ->
            this@RingToneActivity.vibrate = vibrate
        }

        ringViewToEnum.forEach { pair ->

            pair.first.setOnClickListener { view ->

                ringViewToEnum.forEach { it.first.isSelected = false }

                // Clearing every row first and then marking the tapped one keeps at most one row
                // selected.
                view.isSelected = true

                // Tapping the current tone toggles playback. Pause if playing, else resume, and
                // start playback when resume does not report true. Before any player exists it
                // starts one like any other row.
                if(ringTone == pair.second && ringToneMedia != null){
                    if(ringToneMedia?.isPlay() == true){

                        ringToneMedia?.pause()

                    }else if(ringToneMedia?.resume() != true){

                        ringToneMedia?.play(false)

                    }
                }else{

                    // Any other row, or the first tap at all, becomes the chosen tone right away.
                    // Whatever row was last tapped is what finish returns.
                    ringTone = pair.second

                    // The old player is stopped before it is replaced, so two previews never play
                    // at once.
                    ringToneMedia?.stop()

                    ringToneMedia = MediaPlayerWrapper(ringTone.assetsName)

                    ringToneMedia?.play(false)

                }


            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Playback stops when the screen goes away.
        ringToneMedia?.stop()
    }

    override fun finish() {

        // With ringing off, notRing is returned whichever row is selected.
        if(!ring){
            ringTone = CallPhoneVoice.Ring.notRing
        }

        // The same keys as getIntent are used, so the caller can read the result with
        // parseRingTone and parseVibrate.
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(VIBRATE_KEY,vibrate)
            putExtra(RING_TONE_KEY,ringTone.name)
        })

        // The result has to be set before super.finish() for the caller to receive it.
        super.finish()

    }

}
