/*
 * Lets the user send a private question to one expert, made of a title and a rich-text description
 * that can hold uploaded images. The expert id comes from the launching intent, and it is sent
 * with the question by saveQuestion. Images are picked and cropped through CropImage, come back in
 * onActivityResult, and go to insertImage for upload off the main thread. Both the submit request
 * and image uploads add their subscriptions to one CompositeDisposable, which onDestroy clears.
 */
package com.priralor.cementask.ui.expert

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast

import com.priralor.cementask.R
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.util.ImageUtils
import com.priralor.cementask.util.LogUtils
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_consult_expert.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.indeterminateProgressDialog

import java.util.UUID

class ConsultExpertActivity : BaseActivity() {

    /**
     * Read from the "expertId" extra in onCreate, and 0 when that extra is absent; it is only used
     * as the expert argument of saveQuestion.
     */
    private var expertId: Int = 0

    /**
     * Shared by submit and every image upload, so one clear in onDestroy cancels whatever is still
     * pending.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consult_expert)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.ic_close)

        expertId = intent.getIntExtra("expertId", 0)
        initView()
    }

    private fun initView() {
        btnAddImg.setOnClickListener {
            // The cropper returns through onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE,
            // which leads to insertImage with the cropped image's uri.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setInitialCropWindowPaddingRatio(0f)
                    .setAllowFlipping(false)
                    .setCropMenuCropButtonTitle("完成")
                    .start(this@ConsultExpertActivity)
        }

        btnSubmit.setOnClickListener {
            val title = etTitle.text.toString()
            // Both checks stop the click before any request is made, so an empty title or
            // description never reaches the server.
            if (TextUtils.isEmpty(title)) {
                Toast.makeText(this@ConsultExpertActivity, "标题不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val description = etDescription.richText
            if (TextUtils.isEmpty(description)) {
                Toast.makeText(this@ConsultExpertActivity, "补充说明不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabling the button blocks repeat submissions while a request is in flight.
            // doFinally turns it back on after success, error or disposal.
            btnSubmit.isEnabled = false
            val dialog = indeterminateProgressDialog("数据提交中...")

            // Apart from title, description and expertId, every argument is a fixed literal, so
            // only those three vary between submissions.
            val disposable = QuestionService.IMPL.saveQuestion(title, description, 0, 0, "", 0, expertId, "private")
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { dialog.show() }
                    .doFinally {
                        dialog.dismiss()
                        btnSubmit.isEnabled = true
                    }
                    .subscribe({ result ->
                        if (result.code == 200) {
                            val intent = Intent(this@ConsultExpertActivity, ExpertDetailActivity::class.java)
                            // With SINGLE_TOP, an ExpertDetailActivity already in the back stack
                            // is brought forward and receives the intent, rather than a new
                            // instance being created; a new one gets the "expert" passed here.
                            intent.putExtras(this@ConsultExpertActivity.intent)
                            // CLEAR_TOP removes this screen and anything above an existing
                            // ExpertDetailActivity. finish covers the case where no such instance
                            // exists.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            startActivity(intent)
                            finish()
                        }
                    }, { e -> LogUtils.e(TAG, e.message ?: "", e) })

            mCompositeDisposable.add(disposable)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK results are routed. A cancelled picker or cropper does nothing.
        if (resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data)
            when (requestCode) {
                // A chooser result is inserted straight from its uri, without passing through the
                // cropper.
                CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE -> {
                    val imageUri = CropImage.getPickImageResultUri(this, data)
                    insertImage(imageUri)
                }
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                    val imageUri = result.uri
                    insertImage(imageUri)
                }
            }

        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Toast.makeText(this, "出错啦！", Toast.LENGTH_SHORT).show()
        }
    }

    // Compresses and uploads the image, then inserts it into the description with its remote path
    private fun insertImage(uri: Uri) {
        val dialog = indeterminateProgressDialog("图片上传中...")
        // Runs on the io scheduler because it opens the stream and makes a blocking upload call.
        // RxJava routes an exception thrown in this block, for example from opening or decoding
        // the uri, to the error handler.
        val disposable = Observable.create<Pair<Bitmap, String>> {
            val inputStream = contentResolver.openInputStream(uri)
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            val data = ImageUtils.compressByQuality(bitmap, 2048000L)
            // A random UUID gives each upload its own file name, so repeated uploads do not share
            // one.
            val name = UUID.randomUUID().toString() + ".jpg"
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), data)
            val part = MultipartBody.Part.createFormData("file", name, requestFile)
            val resp = QuestionService.IMPL.uploadImage(part).execute()
            if (resp.isSuccessful && resp.body()?.code == 200) {
                // Pairs the local bitmap with the path the server returned, so addImage can show
                // the image and keep its remote reference.
                it.onNext(bitmap to resp.body()?.data!!)
                it.onComplete()
            } else {
                it.onError(Exception("Image upload fail"))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { dialog.show() }
                .doFinally { dialog.dismiss() }
                .subscribe(
                        { etDescription.addImage(it.first, it.second) },
                        {
                            LogUtils.e(TAG, it.message ?: "", it)
                            // On failure a text marker is appended in place of the image, so the
                            // description shows the image is missing.
                            etDescription.append("[图片上传失败]")
                        }
                )

        mCompositeDisposable.add(disposable)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        // finish runs first, so up navigation always closes this screen, whatever super returns.
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes pending submits and uploads, so their callbacks no longer reach this
        // activity's views. Their doFinally blocks still run on disposal and dismiss the progress
        // dialogs.
        mCompositeDisposable.clear()
    }
}
