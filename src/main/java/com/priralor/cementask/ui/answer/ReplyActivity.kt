/*
 * Runs the answer screen for one question id. Every user action goes to a ReplyPresenter, and
 * results come back through the ReplyContract.View callbacks. A picture picked or cropped with the
 * image-cropper library is handed to the presenter for upload, and the presenter then calls
 * addImage to insert it into the rich editor. In expert mode a voice panel is shown. The
 * isRecording flag is set by startRecord and cleared by showRecordStopped, and it decides what the
 * record button does. The presenter is created in onCreate before any listener can fire,
 * subscribed last, and unsubscribed in onDestroy.
 */
package com.priralor.cementask.ui.answer

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.ui.expert.ExpertQuestionActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import kotlinx.android.synthetic.main.activity_reply.*

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast

/**
 * Answers a question with text and pictures; in expert mode also by voice.
 */
class ReplyActivity : BaseActivity(), ReplyContract.View {

    companion object {
        private const val REQUEST_RECORD_AUDIO = 1

        /**
         * Opens the screen for question qid without the voice panel; the expert variant differs
         * only in the "expert" extra.
         */
        fun showPublicReply(activity: Activity, qid: Int) {
            start(activity, qid, false)
        }

        fun showExpertReply(activity: Activity, qid: Int) {
            start(activity, qid, true)
        }

        private fun start(activity: Activity, qid: Int, expert: Boolean) {
            val intent = Intent(activity, ReplyActivity::class.java)
            intent.putExtra("qid", qid)
            intent.putExtra("expert", expert)
            activity.startActivity(intent)
        }
    }

    /**
     * The presenter reaches Android resources through the activity itself.
     */
    override val context: Context get() = this

    private lateinit var mPresenter: ReplyContract.Presenter
    /**
     * Read once from the intent in onCreate; a missing qid falls back to 0.
     */
    private var qid = 0
    private var expert = false
    private var isRecording = false
    /**
     * The progress dialog currently shown, kept so dismissLoadingDialog can close it; null when
     * none is open.
     */
    private var mDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.ic_close)

        qid = intent.getIntExtra("qid", 0)
        expert = intent.getBooleanExtra("expert", false)
        mPresenter = ReplyPresenter(qid, this)

        btnAddImg.setOnClickListener {
            // Starts the library's pick-and-crop flow, whose results return through
            // onActivityResult with the library's request codes.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setInitialCropWindowPaddingRatio(0f)
                    .setAllowFlipping(false)
                    .setCropMenuCropButtonTitle("完成")
                    .start(this)
        }

        btnSubmit.setOnClickListener {
            // richText is HTML with pictures as img tags, so a picture that has a URL makes the
            // content non-empty even with no typed text.
            val content = etContent.richText
            if (TextUtils.isEmpty(content)) {
                toast("回答内容不能为空")
            } else {
                mPresenter.submitTextAnswer(content)
            }
        }

        if (expert) {
            voicePanel.visibility = View.VISIBLE
            btnRecord.setOnClickListener {
                if (isRecording) {
                    // Stopping ends the timer; the presenter then calls showRecordStopped.
                    mPresenter.stopVoiceRecord()
                } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    startRecord()
                } else {
                    // The answer comes to onRequestPermissionsResult, which starts recording only
                    // when the permission is granted; a denial leaves the button as it was.
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
                }
            }
            btnPlay.setOnClickListener { mPresenter.playOrStopVoice() }
            btnDeleteVoice.setOnClickListener {
                mPresenter.deleteVoice()
                // Hides play, delete and submit, and resets the time label and progress bar to
                // zero.
                showVoiceActions(View.GONE)
                updateRecordProgress(0)
            }
            btnSubmitVoice.setOnClickListener { mPresenter.submitVoiceAnswer() }
        }

        mPresenter.subscribe()
    }

    private fun startRecord() {
        // The flag is set before the presenter is called, so the next tap on the button goes to
        // stopVoiceRecord.
        isRecording = true
        btnRecord.text = "停止录音"
        showVoiceActions(View.GONE)
        mPresenter.startVoiceRecord()
    }

    private fun showVoiceActions(visibility: Int) {
        btnPlay.visibility = visibility
        btnDeleteVoice.visibility = visibility
        btnSubmitVoice.visibility = visibility
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted, so its size is checked before
        // index 0 is read.
        if (requestCode == REQUEST_RECORD_AUDIO && grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecord()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The chooser and the crop screen both report here and differ only in how the URI is read;
        // any other non-OK result, such as a cancel, is ignored unless it is the library's error
        // code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE ->
                    mPresenter.uploadImage(CropImage.getPickImageResultUri(this, data))
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE ->
                    mPresenter.uploadImage(CropImage.getActivityResult(data).uri)
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            toast("出错啦！")
        }
    }

    override fun showLoadingDialog(msg: String) {
        mDialog = indeterminateProgressDialog(msg)
    }

    override fun dismissLoadingDialog() {
        mDialog?.dismiss()
        mDialog = null
    }

    override fun addImage(bitmap: Bitmap, url: String?) {
        etContent.addImage(bitmap, url)
    }

    override fun showUploadImageFail() {
        toast("图片上传失败")
    }

    override fun updateRecordProgress(progress: Long) {
        // progress is in milliseconds: 12 500 shows 12" by integer division, while the bar gets
        // the raw millisecond value.
        tvRecordTime.text = "${progress / 1000}\""
        pbRecord.progress = progress.toInt()
    }

    override fun showRecordStopped() {
        isRecording = false
        btnRecord.text = "重新录音"
        showVoiceActions(View.VISIBLE)
    }

    /**
     * Back to the question screen, which reloads in onNewIntent.
     */
    override fun onSubmitSuccess() {
        val cls = if (expert) ExpertQuestionActivity::class.java else QuestionDetailActivity::class.java
        val intent = Intent(this, cls)
        intent.putExtra("qid", qid)
        // CLEAR_TOP closes the screens above an existing question screen, and SINGLE_TOP delivers
        // this intent to that instance instead of creating a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The recording timer is not part of unsubscribe; stop the microphone when leaving.
        if (isRecording) mPresenter.stopVoiceRecord()
        mPresenter.unsubscribe()
    }
}
