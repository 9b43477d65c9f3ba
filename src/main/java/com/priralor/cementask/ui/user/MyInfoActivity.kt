/*
 * Shows the profile passed in as the "user" extra and lets each field be edited in another screen.
 * Edits and avatar picks come back through onActivityResult, which dispatches on the request code.
 * Username, company, introduction and category results only update the matching TextView. An
 * avatar result is read into memory, posted as a multipart upload, and followed by a reload of the
 * avatar URL. The upload's disposable sits in a CompositeDisposable that is cleared in onDestroy.
 */
package com.priralor.cementask.ui.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.blankj.utilcode.util.ImageUtils
import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.User
import com.priralor.cementask.util.LogUtils
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_my_info.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivityForResult

class MyInfoActivity : BaseActivity() {

    /**
     * Holds every upload subscription so onDestroy can dispose them together.
     */
    private val mCompositeDisposable = CompositeDisposable()

    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_info)
        // user must be set here before initView reads it, because it is lateinit and accessing it
        // unset throws.
        user = intent.getParcelableExtra<User>("user")
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        initView()
    }

    private fun initView() {
        Picasso.with(this).load(user.avatar).into(ivAvatar)
        tvUsername.text = user.username
        tvCompany.text = user.company
        tvCategory.text = user.category
        tvIntro.text = user.introduction
        // Each row opens an editor whose result is routed back by request code in
        // onActivityResult.
        avatarView.setOnClickListener { modifyAvatar() }
        usernameView.setOnClickListener { modifyUsername() }
        companyView.setOnClickListener { modifyCompany() }
        introView.setOnClickListener { modifyIntroduction() }
        categoryView.setOnClickListener { modifyCategory() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes any upload still running, so its callbacks do not touch views or show
        // toasts after the screen is gone.
        mCompositeDisposable.clear()
    }

    private fun modifyAvatar() {
        // Starts the cropper with a fixed 1:1 oval crop, so the uploaded avatar is always square.
        // Its result returns with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage
                .activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0f)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .setAllowFlipping(false)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setScaleType(CropImageView.ScaleType.FIT_CENTER)
                .setCropMenuCropButtonTitle("完成")
                .start(this)
    }

    private fun modifyUsername() {
        // The TYPE_ constant passed here is the value onActivityResult compares requestCode
        // against to pick which TextView receives "newData".
        ModifyInfoActivity.show(this, "设置用户名", tvUsername.text.toString(), ModifyInfoActivity.TYPE_USERNAME)
    }

    private fun modifyCompany() {
        ModifyInfoActivity.show(this, "设置公司", tvCompany.text.toString(), ModifyInfoActivity.TYPE_COMPANY)
    }

    private fun modifyIntroduction() {
        ModifyInfoActivity.show(this, "设置职业简介", tvIntro.text.toString(), ModifyInfoActivity.TYPE_INTRODUCTION)
    }

    private fun modifyCategory() {
        startActivityForResult<ModifyCategoryActivity>(ModifyCategoryActivity.REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed result falls through and leaves every field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data)
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val uri = result.uri
                uploadAvatar(uri)
            } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
                // For the picker the uri is read with getPickImageResultUri, not from the crop
                // result.
                val uri = CropImage.getPickImageResultUri(this, data)
                uploadAvatar(uri)
            } else if (requestCode == ModifyInfoActivity.TYPE_USERNAME) {
                // Only the screen is updated here. user itself is not changed, and a missing extra
                // leaves the field blank.
                tvUsername.text = data?.getStringExtra("newData")
            } else if (requestCode == ModifyInfoActivity.TYPE_COMPANY) {
                tvCompany.text = data?.getStringExtra("newData")
            } else if (requestCode == ModifyInfoActivity.TYPE_INTRODUCTION) {
                tvIntro.text = data?.getStringExtra("newData")
            } else if (requestCode == ModifyCategoryActivity.REQUEST_CODE) {
                tvCategory.text = data?.getStringExtra("newData")
            }
        }
    }

    private fun uploadAvatar(imageUri: Uri?) {
        if (imageUri != null) {
            val pd = indeterminateProgressDialog("图像上传中...")
            // Reads the whole image into memory, and use closes the stream even if reading fails.
            val data = contentResolver.openInputStream(imageUri).use { it.readBytes() }
            val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), data)
            // The extension comes from the image bytes, not the URI. For example, PNG bytes at
            // time 1234 give "1234.png".
            val filename = "${System.currentTimeMillis()}.${ImageUtils.getImageType(data)}"
            val part = MultipartBody.Part.createFormData("image", filename, requestBody)

            // The dialog is shown on subscribe and dismissed in doFinally, so it closes on
            // success, on error or on disposal.
            val disposable = UserService.IMPL.modifyAvatar(part)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { pd.show() }
                    .doFinally { pd.dismiss() }
                    .subscribe({ result ->
                        if (result.code == 200) {
                            // The same URL is reloaded with memory and network caching bypassed,
                            // so the newly uploaded image is fetched rather than a cached copy of
                            // the old one.
                            Picasso.with(this)
                                    .load(user.avatar)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .into(ivAvatar)
                        } else {
                            // A non-200 code shows the server's message. A thrown error goes to
                            // the second handler, which logs it and shows a generic failure toast.
                            Toast.makeText(this, result.msg, Toast.LENGTH_SHORT).show()
                        }
                    }, {
                        LogUtils.e(TAG, it.message ?: "", it)
                        Toast.makeText(this, "头像上传失败", Toast.LENGTH_SHORT).show()
                    })
            mCompositeDisposable.add(disposable)
        }
    }
}
