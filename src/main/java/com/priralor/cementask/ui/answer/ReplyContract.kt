package com.priralor.cementask.ui.answer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.priralor.cementask.base.BasePresenter

/**
 * Links the reply screen to its presenter, which uploads pictures, records and plays a voice
 * answer, and saves the answer.
 */
interface ReplyContract {
    interface View {
        val context: Context
        fun showLoadingDialog(msg: String)
        fun dismissLoadingDialog()
        fun addImage(bitmap: Bitmap, url: String?)
        fun showUploadImageFail()
        // Elapsed milliseconds, up to 60 000.
        fun updateRecordProgress(progress: Long)
        fun showRecordStopped()
        fun onSubmitSuccess()
    }

    interface Presenter : BasePresenter {
        fun uploadImage(uri: Uri)
        fun startVoiceRecord()
        fun stopVoiceRecord()
        fun playOrStopVoice()
        fun deleteVoice()
        fun submitTextAnswer(content: String)
        fun submitVoiceAnswer()
    }
}
