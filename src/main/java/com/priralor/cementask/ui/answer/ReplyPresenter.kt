/*
 * Handles answering the question identified by qid: it uploads a picked image, records voice under
 * a 60-second timer, plays back or deletes the recording, and submits a text or voice answer.
 * Upload and submit subscriptions go into one CompositeDisposable that unsubscribe clears, while
 * the recording timer is held on its own so stopVoiceRecord can end it alone. Recorder state flows
 * from startVoiceRecord, which creates the recorder and sets voiceTime, to the playback, delete
 * and voice-submit methods that read its file path. submitVoiceAnswer and stopVoiceRecord need
 * startVoiceRecord to have run first.
 */
package com.priralor.cementask.ui.answer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast

import com.blankj.utilcode.util.FileUtils
import com.priralor.cementask.api.AnswerService
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.util.ImageUtils
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.util.VoiceRecorder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ReplyPresenter(private val qid: Int, private val mView: ReplyContract.View) :
    ReplyContract.Presenter {
    /**
     * Collects upload and submit subscriptions so unsubscribe can cancel them together.
     */
    private val mCompositeDisposable = CompositeDisposable()

    private var mVoiceRecorder: VoiceRecorder? = null
    /**
     * Set only by startVoiceRecord, so calling stopVoiceRecord before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mTimerDisposable: Disposable
    /**
     * Whole seconds of the latest recording, truncated from milliseconds: 2,990 ms gives 2.
     */
    private var voiceTime: Long = 0

    /**
     * Decides whether playOrStopVoice stops or starts playback.
     */
    private var isPlaying = false
    private var mMediaPlayer: MediaPlayer? = null

    override fun subscribe() {
    }

    override fun unsubscribe() {
        // clear, unlike dispose, leaves the container usable for later subscriptions.
        mCompositeDisposable.clear()
    }

    override fun uploadImage(uri: Uri) {
        // Decoding, compressing and the blocking upload all run inside create on the io scheduler;
        // on success it emits the decoded bitmap paired with the server's returned data string.
        val disposable = Observable.create<Pair<Bitmap, String?>> { e ->
            val inputStream = mView.context.contentResolver.openInputStream(uri).buffered()
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }

            val data = ImageUtils.compressByQuality(bitmap, 2048000)

            // The timestamp name only labels the multipart file part.
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            val requestBody =
                RequestBody.create(MediaType.parse("multipart/form-data"), data)
            val body = MultipartBody.Part.createFormData("file", fileName, requestBody)

            val response = QuestionService.IMPL.uploadImage(body).execute()
            // Success needs both an HTTP success and a body code of 200; anything else goes to the
            // error callback, which shows the upload failure.
            if (response.isSuccessful && response.body()?.code == 200) {
                e.onNext(bitmap to response.body()!!.data!!)
                e.onComplete()
            } else {
                e.onError(Exception("Image upload fail"))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mView.showLoadingDialog("图片上传中...") }
            .doFinally { mView.dismissLoadingDialog() }
            .subscribe({
                mView.addImage(it.first, it.second)
            }, {
                LogUtils.e("ReplyPresenter", it.message ?: "", it)
                mView.showUploadImageFail()
            })
        mCompositeDisposable.add(disposable)
    }

    override fun startVoiceRecord() {
        if (mVoiceRecorder == null) {
            mVoiceRecorder = VoiceRecorder(mView.context)
        }
        // Ticks every 10 ms starting at once; take(6000) stops after tick 5999, which maps to
        // 59,990 ms, then completes.
        val disposable = Observable.interval(0, 10, TimeUnit.MILLISECONDS)
            .take(6000) //60s
            .map { it * 10 } // elapsed milliseconds
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Recording starts on subscribe and stops in doFinally, whether the timer
                // completes, errors or is disposed by stopVoiceRecord.
                mVoiceRecorder?.startRecord()
            }
            .doFinally {
                mVoiceRecorder?.stopRecord()
                mView.showRecordStopped()
            }
            .subscribe({
                mView.updateRecordProgress(it)
                // Updated every tick, so it ends with the last elapsed time reached before
                // stopping.
                voiceTime = it / 1000
            }, {
                LogUtils.e("ReplyPresenter", it.message ?: "", it)
            })
        // Kept outside the composite, so unsubscribe does not end a running recording.
        mTimerDisposable = disposable
    }

    override fun stopVoiceRecord() {
        if (!mTimerDisposable.isDisposed) {
            mTimerDisposable.dispose()
        }
    }

    override fun playOrStopVoice() {
        if (isPlaying) {
            stopVoice()
        } else {
            playVoice()
        }
    }

    private fun playVoice() {
        // Returns silently when no recorder exists yet or the file is missing.
        val voiceFilePath = mVoiceRecorder?.voiceFilePath ?: return
        val voiceFile = File(voiceFilePath)
        if (!voiceFile.exists()) {
            return
        }

        // stopVoice and the completion listener both release and null the player, so each play
        // builds a fresh one before setDataSource.
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer()
        }
        mMediaPlayer?.setDataSource(mVoiceRecorder?.voiceFilePath)
        // Resets the state on natural completion, so the next toggle plays again instead of
        // stopping.
        mMediaPlayer?.setOnCompletionListener(MediaPlayer.OnCompletionListener {
            mMediaPlayer?.release()
            mMediaPlayer = null
            isPlaying = false
        })
        mMediaPlayer?.setVolume(1F, 1F)
        mMediaPlayer?.isLooping = false
        // prepare is synchronous and runs on the calling thread before start.
        mMediaPlayer?.prepare()
        mMediaPlayer?.start()

        isPlaying = true
    }

    private fun stopVoice() {
        mMediaPlayer?.stop()
        mMediaPlayer?.release()
        mMediaPlayer = null
        isPlaying = false
    }

    override fun deleteVoice() {
        Thread(Runnable {
            // Deletes on a new thread; the recorder and voiceTime stay set, but submitVoiceAnswer
            // then returns because the file no longer exists.
            FileUtils.deleteFile(mVoiceRecorder?.voiceFilePath)
        }).start()
    }

    override fun submitTextAnswer(content: String) {
        // No subscribeOn here, so the request thread is whatever AnswerService's observable uses.
        AnswerService.IMPL.saveTextAnswer(qid, content)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mView.showLoadingDialog("数据保存中...") }
            .doFinally { mView.dismissLoadingDialog() }
            .subscribe({
                // A code other than 200 shows the server's msg in a toast; transport errors are
                // only logged.
                if (it.code == 200) {
                    mView.onSubmitSuccess()
                } else {
                    Toast.makeText(mView.context, it.msg, Toast.LENGTH_SHORT).show()
                }
            }, {
                LogUtils.e("ReplyPresenter", it.message ?: "", it)
            })
            .also { mCompositeDisposable.add(it) }
    }

    override fun submitVoiceAnswer() {
        // Throws NullPointerException when no recording was ever started.
        val voiceFilePath = mVoiceRecorder!!.voiceFilePath
        val voiceFile = File(voiceFilePath)
        // Recordings shorter than one whole second are not sent.
        if (!voiceFile.exists() || voiceTime < 1) {
            return
        }

        // The qid and the duration in seconds travel as plain multipart text parts beside the file
        // part.
        val qidBody = RequestBody.create(
            MediaType.parse("multipart/form-data"),
            qid.toString()
        )
        val timeSpanBody = RequestBody.create(
            MediaType.parse("multipart/form-data"),
            voiceTime.toString()
        )
        val requestBody =
            RequestBody.create(MediaType.parse("multipart/form-data"), voiceFile)
        val body = MultipartBody.Part.createFormData("file", voiceFile.name, requestBody)

        AnswerService.IMPL.saveVoiceAnswer(qidBody, timeSpanBody, body)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mView.showLoadingDialog("数据保存中...") }
            .doFinally { mView.dismissLoadingDialog() }
            .subscribe({
                if (it.code == 200) {
                    mView.onSubmitSuccess()
                } else {
                    Toast.makeText(mView.context, it.msg, Toast.LENGTH_SHORT).show()
                }
            }, {
                LogUtils.e("ReplyPresenter", it.message ?: "", it)
            })
            .also { mCompositeDisposable.add(it) }
    }
}
