/*
 * Lets the user compose a question from a title, a rich-text description with uploaded images, an
 * optional credit reward, a hide switch and a list of invited experts, then passes everything to
 * QuestionCategoryActivity. Images come back from the cropper through onActivityResult and go to
 * insertImage, which uploads them on an IO thread and inserts the returned path into the editor.
 * The invite screen's result replaces inviteExperts, and showInviteExperts then refreshes the
 * label and the adapter. The credit and inviteExperts fields are shared by the reward dialog, the
 * adapter, the Next button and saved state. Every subscription is collected in
 * mCompositeDisposable, which is cleared in onDestroy.
 */
package com.priralor.cementask.ui.ask

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.priralor.cementask.R
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.User
import com.priralor.cementask.util.ImageUtils
import com.priralor.cementask.util.LogUtils
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_ask_question.*
import kotlinx.android.synthetic.main.dialog_ask_reward.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class AskQuestionActivity : BaseActivity() {
    /**
     * Chosen reward in credits; 0 means no reward, because the dialog only stores positive values.
     */
    private var credit: Int = 0
    /**
     * Null or the invited experts; the adapter reads this field directly, so every reassignment
     * must be followed by showInviteExperts to redraw the list.
     */
    private var inviteExperts: List<User>? = null
    /**
     * Null until getCredit succeeds; while it is null the dialog skips its upper-bound check.
     */
    private var totalCredit: Int? = null
    private val mCompositeDisposable = CompositeDisposable()
    private val mAdapter = InviteExpertsAdapter()

    companion object {
        private const val ASK_INVITE_REQUEST_CODE = 100
        // Assigned in onCreate, so it points at the most recently created instance; reading it
        // before any onCreate throws UninitializedPropertyAccessException.
        lateinit var instance: AskQuestionActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_ask_question)
        setSupportActionBar(toolbar)
        // 设置返回键可用
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        toolbar.setNavigationIcon(R.drawable.ic_close)

        // Six invited experts per row.
        rvExperts.layoutManager = GridLayoutManager(this, 6)
        rvExperts.adapter = mAdapter

        // An expert passed in by the caller starts the invite list as its only entry.
        intent.getParcelableExtra<User>("inviteUser")?.let {
            inviteExperts = mutableListOf(it)
            showInviteExperts()
        }

        initView()
    }

    private fun initView() {
        btnAddImg.setOnClickListener {
            // The cropper delivers its result to onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.OFF)
                    .setInitialCropWindowPaddingRatio(0f)
                    .setAllowFlipping(false)
                    .setCropMenuCropButtonTitle("完成")
                    .start(this)
        }

        btnInvite.setOnClickListener {
            // Sends the current selection (null if none) so the invite screen can start from it;
            // the answer returns under ASK_INVITE_REQUEST_CODE.
            startActivityForResult<AskInviteActivity>(ASK_INVITE_REQUEST_CODE, "invitedExperts" to inviteExperts?.toTypedArray())
        }

        btnReward.setOnClickListener {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_ask_reward, null, false)
            // Pre-fills the field only when a reward was already set.
            if (credit > 0) {
                view.etCredit.setText(credit.toString())
            }
            view.etCredit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Non-numeric or empty text is ignored; typing 0 shows a toast and clears the
                    // field, and with totalCredit 50, typing 60 does the same. Clearing fires this
                    // listener again, but empty text parses to null, so it does not loop.
                    val editCredit = view.etCredit.text.toString().toIntOrNull()
                    if (editCredit != null && editCredit <= 0) {
                        Toast.makeText(this@AskQuestionActivity, "悬赏积分必须大于0", Toast.LENGTH_SHORT).show()
                        view.etCredit.setText("")
                    } else if (editCredit != null && totalCredit != null) {
                        if (editCredit > totalCredit!!) {
                            Toast.makeText(this@AskQuestionActivity, "可用积分不足", Toast.LENGTH_SHORT).show()
                            view.etCredit.setText("")
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
            // Available credit is fetched each time the dialog opens, and the tip text changes
            // once the reply arrives.
            val disposable = UserService.IMPL.getCredit()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.code == 200) {
                            totalCredit = it.data!!
                            view.tvTip.text = "可用积分：${totalCredit}分"
                        } else {
                            toast(it.msg)
                        }
                    }, {
                        LogUtils.e(TAG, "用户积分获取异常", it)
                    })
            mCompositeDisposable.add(disposable)
            AlertDialog.Builder(this)
                    .setView(view)
                    .setPositiveButton("确定") { _, _ ->
                        if (view.etCredit.text.toString().toIntOrNull() != null && view.etCredit.text.toString().toInt() > 0) {
                            credit = view.etCredit.text.toString().toInt()
                            tvCredit.text = credit.toString()
                        } else {
                            credit = 0
                            tvCredit.text = ""
                        }
                    }
                    .setNegativeButton("取消", null)
                    .create().apply { show() }
        }

        btnNext.setOnClickListener {
            val title = etTitle.text.toString()
            // The title needs at least 5 characters, so "abcd" is rejected.
            if (title.length < 5) {
                toast("标题字数太少")
                return@setOnClickListener
            }
            val description = etDescription.richText
            if (TextUtils.isEmpty(description)) {
                toast("补充说明不能为空")
                return@setOnClickListener
            }
            val hidden = switchHide.isChecked
            // inviteExperts is sent as an array, or as null when none were chosen.
            startActivity<QuestionCategoryActivity>("title" to title, "description" to description, "credit" to credit, "hidden" to hidden, "inviteExperts" to inviteExperts?.toTypedArray())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled; the crop result is parsed for every request code but used
        // only in the crop branch.
        if (resultCode == Activity.RESULT_OK) {
            val result = CropImage.getActivityResult(data)

            when (requestCode) {
                CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> { // 裁剪返回
                    val uri = result.uri
                    insertImage(uri)
                }
                CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE -> {  // 选择照片返回
                    val uri = CropImage.getPickImageResultUri(this, data)
                    insertImage(uri)
                }
                ASK_INVITE_REQUEST_CODE -> { // 邀请专家结果
                    // Replaces the previous selection entirely; if the extra is missing the list
                    // becomes null and the label is hidden.
                    inviteExperts = data?.getParcelableArrayExtra("INVITE_RESULT")?.map { it as User }
                    showInviteExperts()
                }
            }
        }
    }

    private fun insertImage(uri: Uri) {
        val dialog = indeterminateProgressDialog(message = "图片上传中...")
        // Runs on the IO thread: it decodes the bitmap, compresses it with a limit of 1024*2000,
        // names it by the current timestamp, uploads it synchronously with execute(), and emits
        // the bitmap together with the server path.
        val disposable = Observable.create<Pair<Bitmap, String>> { emitter ->
            val inputStream = contentResolver.openInputStream(uri).buffered()
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            val data = ImageUtils.compressByQuality(bitmap, (1024 * 2000).toLong())
            val filename = "${System.currentTimeMillis()}.jpg"
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), data)
            val body = MultipartBody.Part.createFormData("file", filename, requestFile)
            val response = QuestionService.IMPL.uploadImage(body).execute()
            // Success needs an HTTP success, a non-null body and an application code of 200;
            // anything else ends in onError.
            if (response.isSuccessful && response.body() != null && response.body()?.code == 200) {
                val imagePath = response.body()?.data!!
                emitter.onNext(bitmap to imagePath)
                emitter.onComplete()
            } else {
                emitter.onError(Exception("Image upload fail"))
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { dialog.show() }
                .doFinally { dialog.dismiss() }
                .subscribe({
                    // The editor shows the bitmap and keeps the server path that goes with it.
                    etDescription.addImage(it.first, it.second)
                }, {
                    LogUtils.e(TAG, it.message ?: "", it)
                    // On failure a placeholder text is appended to the description instead of an
                    // image.
                    etDescription.append("[图片上传失败]")
                })
        mCompositeDisposable.add(disposable)
    }

    private fun showInviteExperts() {
        // The label is visible only for a non-empty list and hidden for null or empty; the adapter
        // is notified in every case.
        inviteExperts?.let {
            if (it.isNotEmpty()) {
                if (tvInvite.visibility != View.VISIBLE) {
                    tvInvite.visibility = View.VISIBLE
                }
            } else {
                tvInvite.visibility = View.GONE
            }
        } ?: let {
            tvInvite.visibility = View.GONE
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * 设置toolbar返回按钮点击事件
     */
    override fun onSupportNavigateUp(): Boolean {
        // Closes the screen rather than navigating to a parent.
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Keeps the reward and the experts across recreation; the description and title are not
        // stored here.
        outState?.putInt("credit", credit)
        outState?.putParcelableArray("inviteExperts", inviteExperts?.toTypedArray())

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing bundle gives 0; the label is rewritten only for a positive reward.
        credit = savedInstanceState?.getInt("credit") ?: 0
        inviteExperts = savedInstanceState?.getParcelableArray("inviteExperts")?.map { it as User }
        if (credit > 0) tvCredit.text = credit.toString()
        showInviteExperts()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending uploads and credit requests so their callbacks do not touch views after
        // destruction.
        mCompositeDisposable.clear()
    }

    /**
     * Shows the outer activity's inviteExperts without copying it, so its contents change as soon
     * as the field is reassigned.
     */
    inner class InviteExpertsAdapter : RecyclerView.Adapter<InviteExpertsAdapter.ViewHolder>() {
        override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
            // Called only for positions below getItemCount, which is 0 while the list is null.
            val expert = inviteExperts!![position]
            holder!!.bind(expert)
        }

        override fun getItemCount(): Int {
            return inviteExperts?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(this@AskQuestionActivity).inflate(R.layout.item_ask_invite, parent, false)
            return ViewHolder(v)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivAvatar: CircleImageView = itemView.findViewById(R.id.ivAvatar)
            private val tvUsername: TextView = itemView.findViewById(R.id.tvUsername)

            fun bind(expert: User) {
                // Picasso loads the avatar asynchronously into the round image view.
                Picasso.with(this@AskQuestionActivity).load(expert.avatar).into(ivAvatar)
                tvUsername.text = expert.username
            }
        }
    }
}
