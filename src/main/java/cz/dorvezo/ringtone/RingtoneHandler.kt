/*
 * Singleton that builds prepared MediaPlayers for WAV files packed in the app assets, found at
 * path/name.wav.
 */
package cz.dorvezo.ringtone

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import java.io.File

class RingtoneHandler private constructor() {
    companion object {
        private val instance = RingtoneHandler()

        fun getInstance() = instance
    }

    @Suppress("DEPRECATION")
    fun getMediaPlayer(context: Context, path: File, name: String, streamType: Int): MediaPlayer = MediaPlayer().apply {
        // The asset descriptor is closed once setDataSource has read it; a missing asset makes
        // openFd throw.
        context.assets.openFd(File(path, "$name.wav").path).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        setAudioStreamType(streamType)
        // The player releases itself when playback completes, so it cannot be started again
        // afterwards.
        setOnCompletionListener { it.release() }
        prepare()
    }

    fun getRingtonePlayer(context: Context, path: File, name: String): MediaPlayer? =
        getMediaPlayer(context, path, name, AudioManager.STREAM_RING)
}
