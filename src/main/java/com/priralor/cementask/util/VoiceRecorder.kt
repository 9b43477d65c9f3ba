package com.priralor.cementask.util

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/**
 * Records the microphone as AAC in an MPEG-4 file in the app's cache; each recording overwrites
 * the previous one.
 */
class VoiceRecorder(private val context: Context) {

    private var mRecorder: MediaRecorder? = null

    /** The file of the last recording, null before the first startRecord. */
    var voiceFilePath: String? = null
        private set

    fun startRecord() {
        val path = File(context.cacheDir, "voice.m4a").absolutePath
        voiceFilePath = path
        val recorder = MediaRecorder()
        mRecorder = recorder
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setOutputFile(path)
        recorder.prepare()
        recorder.start()
    }

    fun stopRecord() {
        val recorder = mRecorder ?: return
        mRecorder = null
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            // Nothing was recorded (stopped right after start, or start failed): drop the file.
            voiceFilePath?.let { File(it).delete() }
        }
        recorder.release()
    }
}
