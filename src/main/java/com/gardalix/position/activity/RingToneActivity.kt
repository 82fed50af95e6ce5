/*
 * Lets the user choose a ring tone and a vibrate setting, plays a preview of the chosen tone, and
 * returns the choice to the caller as an activity result. The launch intent from getIntent and the
 * result written in finish use the same two keys, so the caller reads the result back with
 * parseRingTone and parseVibrate. The switches and the row taps update the fields ring, vibrate
 * and ringTone, and finish combines these three fields into the result.
 */
package com.gardalix.position.activity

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
import com.gardalix.position.R
import com.gardalix.position.media.CallPhoneVoice
import com.gardalix.position.media.MediaPlayerWrapper

/**
 * @note 铃声设置
 */
class RingToneActivity : AppCompatActivity(R.layout.activity_ring_tone) {

    companion object {
        /**
         * Both keys are used for the launch extras and the result extras; the tone is stored by
         * its enum name so that valueOf can turn it back into a Ring.
         */
        private const val RING_TONE_KEY = "ring_tone_k"
        private const val VIBRATE_KEY = "vibrate_k"
        fun getIntent(
            context: Context,
            ring: CallPhoneVoice.Ring,
            vibrate: Boolean
        ): Intent {
            val intent = Intent(context, RingToneActivity::class.java)
            intent.putExtra(RING_TONE_KEY, ring.name)
            intent.putExtra(VIBRATE_KEY, vibrate)
            return intent
        }

        /**
         * Returns null when the extra is missing, empty or not the name of a Ring constant,
         * because valueOf throws for an unknown name and the exception is swallowed.
         */
        fun parseRingTone(intent: Intent): CallPhoneVoice.Ring? {
            val ring = intent.getStringExtra(RING_TONE_KEY)
            if (ring != null && ring.isNotEmpty()) {
                try {
                    return CallPhoneVoice.Ring.valueOf(ring)
                } catch (e: Exception) {
                }
            }
            return null
        }

        fun parseVibrate(intent: Intent, def: Boolean): Boolean {
            return intent.getBooleanExtra(VIBRATE_KEY, def)
        }
    }

    /**
     * Changes only when the user toggles the ring switch; finish uses it to report notRing in
     * place of the selected row.
     */
    private var ring: Boolean = true
    private var vibrate: Boolean = true
    private var ringTone: CallPhoneVoice.Ring = CallPhoneVoice.Ring.default
    /**
     * Built on first use, during initListener in onCreate. The block also fills the four row
     * labels with the Ring titles, and it pairs each row view with the Ring that the row selects.
     */
    private val ringViewToEnum by lazy {
        findViewById<TextView>(R.id.ringToneText1).text = CallPhoneVoice.Ring.default.title
        findViewById<TextView>(R.id.ringToneText2).text = CallPhoneVoice.Ring.ring1.title
        findViewById<TextView>(R.id.ringToneText3).text = CallPhoneVoice.Ring.ring2.title
        findViewById<TextView>(R.id.ringToneText4).text = CallPhoneVoice.Ring.ring3.title
        arrayOf(
            findViewById<RelativeLayout>(R.id.ringTone1) to CallPhoneVoice.Ring.default,
            findViewById<RelativeLayout>(R.id.ringTone2) to CallPhoneVoice.Ring.ring1,
            findViewById<RelativeLayout>(R.id.ringTone3) to CallPhoneVoice.Ring.ring2,
            findViewById<RelativeLayout>(R.id.ringTone4) to CallPhoneVoice.Ring.ring3
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no intent or extra, vibrate is on and the tone is default; an unknown tone name
        // makes valueOf throw, so ringTone keeps its initial default.
        vibrate = intent?.getBooleanExtra(VIBRATE_KEY, true) ?: true
        try {
            ringTone = CallPhoneVoice.Ring.valueOf(intent?.getStringExtra(RING_TONE_KEY) ?: "default")
        } catch (e: Exception) {
        }

        // The switch is set before initListener attaches its listener, so that listener does not
        // run here, and the visibility of the tone list is set by hand.
        findViewById<SwitchCompat>(R.id.ringSwitch).isChecked = ringTone != CallPhoneVoice.Ring.notRing
        if (findViewById<SwitchCompat>(R.id.ringSwitch).isChecked) {
            findViewById<LinearLayout>(R.id.ringToneView).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ringToneView).visibility = View.GONE
        }


        initListener()

        // No row matches when ringTone is notRing, so then no row is selected.
        ringViewToEnum.firstOrNull { it.second == ringTone }?.let {
            it.first.isSelected = true
        }

        findViewById<SwitchCompat>(R.id.vibrateSwitch).isChecked = vibrate
    }

    private var ringToneMedia: MediaPlayerWrapper? = null
    private fun initListener() {
        findViewById<SwitchCompat>(R.id.ringSwitch).setOnCheckedChangeListener { _, isChecked ->
            ring = isChecked
            if (isChecked) {
                findViewById<LinearLayout>(R.id.ringToneView).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ringToneView).visibility = View.GONE
            }
        }
        findViewById<SwitchCompat>(R.id.vibrateSwitch).setOnCheckedChangeListener { _, isChecked ->
            vibrate = isChecked
        }
        ringViewToEnum.forEach {
            // Only one row is selected at a time: every row is cleared first, then the tapped row
            // is marked.
            it.first.setOnClickListener { v ->
                ringViewToEnum.forEach {
                    it.first.isSelected = false
                }
                v.isSelected = true
                // Tapping the already chosen row toggles playback: pause if playing, otherwise
                // resume, or restart from the beginning when resume does not report true. Before
                // any player exists, the chosen row starts one like any other.
                if (ringTone == it.second && ringToneMedia != null) {
                    if (ringToneMedia?.isPlay() == true) {
                        ringToneMedia?.pause()
                    } else {
                        if (ringToneMedia?.resume() != true)
                            ringToneMedia?.play(false)
                    }
                } else {
                    // Choosing a different row stops the previous preview and builds a new player
                    // for the asset of the new tone.
                    ringTone = it.second
                    ringToneMedia?.stop()
                    ringToneMedia = MediaPlayerWrapper(ringTone.assetsName)
                    ringToneMedia?.play(false)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a preview that is still playing so that it does not outlast the screen.
        ringToneMedia?.stop()
    }

    override fun finish() {
        // If the ring switch is off, the result is notRing whatever row is selected; for example,
        // row ring2 selected with the switch off returns notRing.
        if (!ring) {
            ringTone = CallPhoneVoice.Ring.notRing
        }
        setResult(Activity.RESULT_OK, Intent().apply {
            putExtra(VIBRATE_KEY, vibrate)
            putExtra(RING_TONE_KEY, ringTone.name)
        })
        super.finish()
    }
}
