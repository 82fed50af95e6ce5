/*
 * Plays one audio file from the app's assets, chosen by name, and reports playback changes to an
 * optional listener. Each play call tears down the previous MediaPlayer through stop, builds a new
 * one and prepares it asynchronously. onPrepared then starts playback. resume and pause act only
 * when a player exists and its playing state matches. stop releases the player, so a later play
 * call is needed.
 */
package com.gardalix.position.media

import android.app.Application
import android.media.MediaPlayer
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

class MediaPlayerWrapper(val name: String) : MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener {
    interface MediaPlayerListener {
        fun onError(mediaPlayerWrapper: MediaPlayerWrapper)
        fun onResume(mediaPlayerWrapper: MediaPlayerWrapper)
        fun onPause(mediaPlayerWrapper: MediaPlayerWrapper)
        fun onCompletion(mediaPlayerWrapper: MediaPlayerWrapper)
        fun onStop(mediaPlayerWrapper: MediaPlayerWrapper)
    }

    var mediaPlayerListener: MediaPlayerListener? = null

    private val context: Application by lazy { BaseConstant.context }
    private var mediaPlayer: MediaPlayer? = null

    private var isReady = false //资源是否准备好
    fun play(isLooping: Boolean = true) {
        isReady = false
        // stop also fires onStop on the listener, so every play call reports a stop first, even
        // when nothing was playing.
        stop()
        mediaPlayer = MediaPlayer()
        try {
            // use closes the asset descriptor once setDataSource has taken it. A missing asset
            // throws here and goes to the catch, which reports onError.
            context.assets.openFd(name).use {
                mediaPlayer?.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            mediaPlayer?.isLooping = isLooping
            mediaPlayer?.setOnErrorListener(this)
            mediaPlayer?.setOnCompletionListener(this)
            mediaPlayer?.prepareAsync()
            mediaPlayer?.setOnPreparedListener(this)
            iLog(message = "开始准备", tag = name)
        } catch (e: Exception) {
            eLog(message = "播放失败")
            mediaPlayerListener?.onError(this)
        }
    }

    fun resume(): Boolean {
        val play = isPlay()
        // isPlay returns null when there is no player, so resume does nothing and returns false
        // after stop or before play.
        if (play != null && !play) {
            mediaPlayer?.start()
            mediaPlayerListener?.onResume(this)
            return true
        }
        return false
    }

    fun pause() {
        val play = isPlay()
        if (play != null && play) {
            mediaPlayer?.pause()
            mediaPlayerListener?.onPause(this)
        }
    }

    fun stop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        mediaPlayerListener?.onStop(this)
    }

    //获取和设置音量
    var volume: Float
        get() = currentVolume
        set(volume) {
            // Values outside 0 to 1 are ignored; for example, 1.5 leaves the volume unchanged.
            val rangeValid = volume in 0.0f..1.0f
            if (rangeValid) {
                currentVolume = volume
                mediaPlayer?.setVolume(volume, volume)
            }
        }

    fun isPlay(): Boolean? {
        return mediaPlayer?.isPlaying
    }

    private var currentVolume = 1.0f

    override fun onPrepared(mp: MediaPlayer?) {
        isReady = true
        mp?.start()
        iLog(message = "准备好了", tag = name)
        mediaPlayerListener?.onResume(this)
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        eLog(message = "what:$what,extra:$extra", tag = "播放失败，$name")
        mp?.reset()
        return false
    }

    override fun onCompletion(mp: MediaPlayer?) {
        iLog(message = "播放完了", tag = name)
    }
}
