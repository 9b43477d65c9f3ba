/*
 * Lets the user send feedback text with an optional contact and reports the outcome. The submit
 * button passes non-empty content to saveData, which sends it through FeedbackService while a
 * progress dialog is showing. On success a thank-you alert appears, and its button closes the
 * screen. On failure a toast is shown instead. The pending request is held in a
 * CompositeDisposable that onDestroy clears.
 */
package com.priralor.cementask.ui.setting

import android.os.Bundle
import android.text.TextUtils

import com.priralor.cementask.R
import com.priralor.cementask.api.FeedbackService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.util.LogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_feedback.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast

/**
 * @描述：意见反馈
 */
class FeedbackActivity : BaseActivity() {

    private val mCompositeDisposable:CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        btnSubmit.setOnClickListener {
            // Only empty content is rejected. The contact field may be left blank.
            if(!TextUtils.isEmpty(etContent.text)){
                saveData(etContent.text.toString(),etContact.text.toString())
            }
        }

    }

    /**
     * 保存数据
     */
    private fun saveData(content:String, contact:String) {
        val dialog = indeterminateProgressDialog("数据提交中...")
        val disposable = FeedbackService.IMPL.save(content, contact)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The dialog appears when the request is subscribed, on the main thread
                    // because observeOn comes earlier in the chain.
                    dialog.show()
                }
                .doFinally {
                    // doFinally runs after success, after failure and on disposal, so the progress
                    // dialog is dismissed in each of those cases.
                    dialog.dismiss()
                }
                .subscribe({
                    alert("感谢您的反馈，您的意见将成为我们改进产品，提升服务的重要依据"){
                        positiveButton(android.R.string.yes){
                            finish()
                        }
                        // The alert cannot be dismissed with the back key, so its button, which
                        // finishes the activity, is the way out.
                        setCancelable(false)
                    }.show()
                },{
                    // On failure the user is told, and the screen stays open with the input kept.
                    LogUtils.e(TAG,"意见反馈提交异常",it)
                    toast("提交失败，请稍后再试")
                })
        mCompositeDisposable.add(disposable)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a submission still in flight, so its callbacks do not touch the destroyed screen.
        mCompositeDisposable.clear()
    }
}
