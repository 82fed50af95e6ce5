/*
 * Plays an alarm sound with a frame animation while a toggle button is selected, and pauses both
 * when it is cleared. Leaving the screen pauses playback in onStop; onStart resumes it only if the
 * toggle is still on, skipping the very first start.
 */
package com.renlalio.location.activity

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R
import com.renlalio.location.media.MediaPlayerWrapper

/*
* 报警
* */
class CallPoliceActivity : AppCompatActivity(R.layout.activity_call_police) {
    private var isFirst = true

    /**
     * Created on first use, which may be the first onStop if the toggle was never pressed.
     */
    private val callPoliceMedia by lazy {  MediaPlayerWrapper("报警.wav") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initListener()
    }

    private fun initListener(){
        findViewById<ImageView>(R.id.playPolice).setOnClickListener { view ->
            view.isSelected = !view.isSelected
            resumeAndPause(view.isSelected)
        }
    }

    private fun resumeAndPause(isActive: Boolean){
        if (isActive) {
            // When resume reports nothing to resume, playback starts fresh with play.
            if(!callPoliceMedia.resume()) { callPoliceMedia.play() }
            (findViewById<ImageView>(R.id.animationView).drawable as? AnimationDrawable)?.start()
        } else {
            callPoliceMedia.pause()
            (findViewById<ImageView>(R.id.animationView).drawable as? AnimationDrawable)?.stop()
        }
    }

    override fun onStart() {
        super.onStart()
        // isFirst skips the launch-time onStart, so only a return to the screen restores playback.
        if(!isFirst && findViewById<ImageView>(R.id.playPolice).isSelected){
            resumeAndPause(true)
        }
        isFirst = false
    }

    override fun onStop() {
        super.onStop()
        // Pauses but keeps the toggle state, so onStart can resume it.
        resumeAndPause(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        (findViewById<ImageView>(R.id.animationView).drawable as? AnimationDrawable)?.stop()
        callPoliceMedia.stop()
    }
}
