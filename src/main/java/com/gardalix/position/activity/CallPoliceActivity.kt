/*
 * Plays an alarm sound with a matching animation, toggled by one button whose selected state
 * records whether the user wants it playing. Leaving the screen pauses both. Returning resumes
 * them only if the button is still selected, and destruction stops them.
 */
package com.gardalix.position.activity

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.gardalix.position.R
import com.gardalix.position.media.MediaPlayerWrapper

class CallPoliceActivity : AppCompatActivity(R.layout.activity_call_police) {

    /**
     * Created on first use, from the first toggle or from onStop.
     */
    private val callPoliceMedia by lazy {
        MediaPlayerWrapper("报警.wav")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.playPolice).setOnClickListener {
            it.isSelected = !it.isSelected
            resumeAndPause(it.isSelected)
        }
    }

    private fun resumeAndPause(isPlay: Boolean) {
        if (isPlay) {
            // Resume is tried first so that a paused alarm continues. If it reports false,
            // playback starts through play().
            if (!callPoliceMedia.resume()) {
                callPoliceMedia.play()
            }
            (findViewById<ImageView>(R.id.animationView).drawable as? AnimationDrawable)?.start()
        } else {
            callPoliceMedia.pause()
            (findViewById<ImageView>(R.id.animationView).drawable as? AnimationDrawable)?.stop()
        }
    }

    private var isFirst = true

    override fun onStart() {
        super.onStart()
        // isFirst skips the initial onStart, when nothing has played yet. Later starts undo the
        // pause made in onStop.
        if (!isFirst && findViewById<ImageView>(R.id.playPolice).isSelected) {
            resumeAndPause(true)
        }
        isFirst = false
    }

    override fun onStop() {
        super.onStop()
        resumeAndPause(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        (findViewById<ImageView>(R.id.animationView).drawable as? AnimationDrawable)?.stop()
        callPoliceMedia.stop()
    }
}
