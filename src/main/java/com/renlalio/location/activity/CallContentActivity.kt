/*
 * Lets the user pick one of six voice contents, previews its audio on tap and returns the final
 * choice to the caller. The choice travels as an enum name under one private extra key: getIntent
 * writes it for the launch, onCreate reads it to preselect a row, finish writes the current choice
 * back, and parseVoiceContent reads that result. Row clicks keep exactly one row selected and
 * drive a single MediaPlayerWrapper, which is replaced on each new choice and stopped in
 * onDestroy.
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
import com.renlalio.location.media.MediaPlayerWrapper

class CallContentActivity : AppCompatActivity(R.layout.activity_call_content) {

    /**
     * Holds the current choice and is what finish returns; it stays voiceCotent1 when the launch
     * extra is missing or unknown.
     */
    private var voiceContent = CallPhoneVoice.VoiceContent.voiceCotent1

    private var ringToneMedia: MediaPlayerWrapper? = null

    /**
     * Built on first access, which must come after super.onCreate has set the layout, or
     * findViewById finds no views; that first access also writes the six titles into their labels.
     */
    private val voiceViewToEnum: Array<Pair<RelativeLayout,CallPhoneVoice.VoiceContent>> by lazy {
        findViewById<TextView>(R.id.voiceContentText1).setText(CallPhoneVoice.VoiceContent.voiceCotent1.title)
        findViewById<TextView>(R.id.voiceContentText2).setText(CallPhoneVoice.VoiceContent.voiceCotent2.title)
        findViewById<TextView>(R.id.voiceContentText3).setText(CallPhoneVoice.VoiceContent.voiceCotent3.title)
        findViewById<TextView>(R.id.voiceContentText4).setText(CallPhoneVoice.VoiceContent.voiceCotent4.title)
        findViewById<TextView>(R.id.voiceContentText5).setText(CallPhoneVoice.VoiceContent.voiceCotent5.title)
        findViewById<TextView>(R.id.voiceContentText6).setText(CallPhoneVoice.VoiceContent.voiceCotent6.title)

        arrayOf(
            findViewById<RelativeLayout>(R.id.takeTaxi) to CallPhoneVoice.VoiceContent.voiceCotent1,
            findViewById<RelativeLayout>(R.id.goToCompany) to CallPhoneVoice.VoiceContent.voiceCotent2,
            findViewById<RelativeLayout>(R.id.seeMovie) to CallPhoneVoice.VoiceContent.voiceCotent3,
            findViewById<RelativeLayout>(R.id.nightWalk) to CallPhoneVoice.VoiceContent.voiceCotent4,
            findViewById<RelativeLayout>(R.id.voiceContent5) to CallPhoneVoice.VoiceContent.voiceCotent5,
            findViewById<RelativeLayout>(R.id.voiceContent6) to CallPhoneVoice.VoiceContent.voiceCotent6,
        )

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // A missing extra falls back to the first name; an unknown name makes valueOf throw,
            // which the catch swallows, leaving the default.
            val voiceContentValue = intent?.getStringExtra(VOICE_CONTENT_KEY)?:CallPhoneVoice.VoiceContent.voiceCotent1.name
            voiceContent = CallPhoneVoice.VoiceContent.valueOf(voiceContentValue)
        } catch (e: Exception) { }

        // Also the first access of voiceViewToEnum, so the titles are set and the rows paired
        // here.
        initListener()

        //select default voice
        voiceViewToEnum.firstOrNull { it.second == voiceContent }?.first?.isSelected = true
    }

    private fun initListener(){
        voiceViewToEnum.forEach { voiceContentAndView ->
            voiceContentAndView.first.setOnClickListener {
                // Clearing every row before selecting the tapped one keeps the selection single.
                voiceViewToEnum.forEach { it.first.isSelected = false }
                it.isSelected = true
                // Tapping the row that is already selected toggles the current player instead of
                // creating a new one; before any player exists it starts one like any other row.
                if(voiceContent == voiceContentAndView.second && ringToneMedia != null){
                    //同一个选中的文件直接播放或者暂停
                    if(ringToneMedia?.isPlay() == true){
                        //播放时点击暂停
                        ringToneMedia?.pause()
                        return@setOnClickListener
                    }else{
                        //暂停时点击恢复播放
                        if(ringToneMedia?.resume() == true){ return@setOnClickListener }
                        //还没播放时进行第一次播放
                        ringToneMedia?.play(false)
                        return@setOnClickListener
                    }
                }

                //正常选中一个新选的
                voiceContent = voiceContentAndView.second
                // The old player is stopped before it is replaced, so two previews never overlap
                // and the old one is not left playing.
                ringToneMedia?.stop()
                ringToneMedia = MediaPlayerWrapper(voiceContent.assetsName)
                ringToneMedia?.play(false)

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any preview still playing when the screen goes away.
        ringToneMedia?.stop()
    }

    /**
     * Every finish, including one from back navigation, reports RESULT_OK with the current choice,
     * so the caller always gets a value.
     */
    override fun finish() {
        val intent = Intent()
        intent.putExtra(VOICE_CONTENT_KEY,voiceContent.name)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    companion object{
        private const val VOICE_CONTENT_KEY = "voice_content_k"

        fun getIntent(
            context: Context,
            voiceContent: CallPhoneVoice.VoiceContent
        ): Intent {
            val intent = Intent(context, CallContentActivity::class.java)
            intent.putExtra(VOICE_CONTENT_KEY, voiceContent.name)
            return intent
        }

        /**
         * Returns null when the extra is absent, empty or not an enum name; for example "" or an
         * unknown name both give null.
         */
        fun parseVoiceContent(intent: Intent): CallPhoneVoice.VoiceContent? {
            var voiceContent: CallPhoneVoice.VoiceContent? = null
            val voiceContentValue = intent.getStringExtra(VOICE_CONTENT_KEY)
            if (voiceContentValue != null && voiceContentValue.isNotEmpty()) {
                try { voiceContent = CallPhoneVoice.VoiceContent.valueOf(voiceContentValue) } catch (e: Exception) { voiceContent = null }
            }
            return voiceContent
        }
    }
}
