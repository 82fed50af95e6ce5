/*
 * Lets the user pick one of six voice clips, play or pause it in place, and hand the chosen clip
 * back to the caller as a result. The clip travels in and out as the enum's name string: getIntent
 * writes it, onCreate reads it, finish returns it, and parseVoiceContent decodes the returned
 * intent. voiceViewToEnum ties each row to its clip. Click handling keeps voiceContent and
 * voiceMedia in step, stopping the old player before a new one replaces it.
 */
package com.gardalix.position.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.gardalix.position.R
import com.gardalix.position.media.CallPhoneVoice.VoiceContent
import com.gardalix.position.media.MediaPlayerWrapper

class CallContentActivity : AppCompatActivity(R.layout.activity_call_content) {

    companion object {
        private const val VOICE_CONTENT_KEY = "voice_content_k"

        fun getIntent(context: Context,  voiceContent: VoiceContent): Intent {
            val intent = Intent(context, CallContentActivity::class.java)
            intent.putExtra(VOICE_CONTENT_KEY, voiceContent.name)
            return intent
        }

        /**
         * Returns null when the extra is missing, is empty, or is not a constant name, since
         * valueOf throws for unknown names.
         */
        fun parseVoiceContent(intent: Intent): VoiceContent? {
            return intent.getStringExtra(VOICE_CONTENT_KEY)?.let {
                if (it.isNotEmpty()) {
                    try {
                        VoiceContent.valueOf(it)
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    private var voiceContent: VoiceContent = VoiceContent.voiceCotent1
    private var voiceMedia : MediaPlayerWrapper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to voiceCotent1, and an unrecognized name is caught and
        // mapped to the same default.
        voiceContent = try {
            VoiceContent.valueOf(intent?.getStringExtra(VOICE_CONTENT_KEY) ?: VoiceContent.voiceCotent1.name)
        } catch (e: Exception) {
            VoiceContent.voiceCotent1
        }
        initListener()
        // Marks the row for the incoming clip as selected. No player exists yet, so the first tap
        // on that row goes to the else branch and creates one.
        voiceViewToEnum.find { it.second == voiceContent }?.first?.isSelected = true
    }

    /**
     * The first access, from initListener, also fills the six title texts as a side effect, so it
     * must come after super.onCreate has set the layout.
     */
    private val voiceViewToEnum by lazy {
        findViewById<TextView>(R.id.voiceContentText1).setText(VoiceContent.voiceCotent1.title)
        findViewById<TextView>(R.id.voiceContentText2).setText(VoiceContent.voiceCotent2.title)
        findViewById<TextView>(R.id.voiceContentText3).setText(VoiceContent.voiceCotent3.title)
        findViewById<TextView>(R.id.voiceContentText4).setText(VoiceContent.voiceCotent4.title)
        findViewById<TextView>(R.id.voiceContentText5).setText(VoiceContent.voiceCotent5.title)
        findViewById<TextView>(R.id.voiceContentText6).setText(VoiceContent.voiceCotent6.title)

        arrayOf(
            findViewById<RelativeLayout>(R.id.takeTaxi) to VoiceContent.voiceCotent1,
            findViewById<RelativeLayout>(R.id.goToCompany) to VoiceContent.voiceCotent2,
            findViewById<RelativeLayout>(R.id.seeMovie) to VoiceContent.voiceCotent3,
            findViewById<RelativeLayout>(R.id.nightWalk) to VoiceContent.voiceCotent4,
            findViewById<RelativeLayout>(R.id.voiceContent5) to VoiceContent.voiceCotent5,
            findViewById<RelativeLayout>(R.id.voiceContent6) to VoiceContent.voiceCotent6
        )
    }

    private fun initListener() {
        voiceViewToEnum.forEach { pair ->
            pair.first.setOnClickListener {
                voiceViewToEnum.forEach { it.first.isSelected = false }
                it.isSelected = true
                // Tapping the current clip again toggles it. A playing clip pauses; otherwise
                // resume is tried, and if it does not report true the clip plays anew.
                if (voiceContent == pair.second && voiceMedia != null) {
                    if (voiceMedia?.isPlay() == true) {
                        voiceMedia?.pause()
                    } else if (voiceMedia?.resume() != true) {
                        voiceMedia?.play(false)
                    }
                } else {
                    voiceContent = pair.second
                    // Stopping the old player before the reference is replaced keeps two clips
                    // from sounding together.
                    voiceMedia?.stop()
                    voiceMedia = MediaPlayerWrapper(voiceContent.assetsName)
                    voiceMedia?.play(false)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        voiceMedia?.stop()
    }

    override fun finish() {
        // The result is always RESULT_OK with the last selected clip, even when the user changed
        // nothing.
        val intent = Intent().apply {
            putExtra(VOICE_CONTENT_KEY, voiceContent.name)
        }
        setResult(RESULT_OK, intent)
        super.finish()
    }

}
