/*
 * Lets the user edit one profile text field (username, company or introduction), picked by an int
 * in the launch intent, and returns the saved value to the caller. show starts the screen for a
 * result and uses the type as the request code. onCreate reads the extras, sets a length limit by
 * type, pre-fills the old text, and enables submit only while the text is non-empty and changed.
 * Submit sends the text to one of three save methods. Each one calls UserService with a progress
 * dialog and, on code 200, finishes with RESULT_OK and "newData", or otherwise shows a toast.
 * Every request goes into one CompositeDisposable that is cleared in onDestroy.
 */
package com.priralor.cementask.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher

import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.util.LogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_modify_info.*

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * 修改个人信息的界面
 *
 */
class ModifyInfoActivity : BaseActivity() {

    /**
     * These values are also the request codes passed to startActivityForResult, so a caller can
     * tell in onActivityResult which field was edited.
     */
    companion object {
        const val TYPE_USERNAME = 1
        const val TYPE_COMPANY = 2
        const val TYPE_INTRODUCTION = 3

        /**
         * @param activity 开启[ModifyInfoActivity]的activity
         * @param title 界面标题
         * @param oldData 需要修改的旧数据，不能为null
         * @param type 要修改的数据类型，同时作为requestCode
         */
        fun show(activity: Activity, title: String, oldData: String, type: Int) {
            // The extra keys "title", "oldData" and "type" must match the keys onCreate reads, and
            // the type is passed again as the request code.
            activity.startActivityForResult<ModifyInfoActivity>(type, "title" to title, "oldData" to oldData, "type" to type)
        }
    }

    /**
     * Stays 0 if the extra is missing; 0 matches no constant, so the field gets the 100-character
     * limit and submit falls to modifyIntroduction.
     */
    private var type: Int = 0
    /**
     * Holds every save subscription so onDestroy can drop any request still running.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_info)

        type = intent.getIntExtra("type", 0)
        val oldData = intent.getStringExtra("oldData")


        // The introduction gets a multi-line box of at least 3 lines and up to 200 characters, the
        // username is capped at 20, and company or any other type at 100.
        if (type == TYPE_INTRODUCTION) {
            etData.setSingleLine(false)
            etData.minLines = 3
            etData.filters = arrayOf(InputFilter.LengthFilter(200))
        } else if (type == TYPE_USERNAME) {
            etData.filters = arrayOf(InputFilter.LengthFilter(20))
        } else {
            etData.filters = arrayOf(InputFilter.LengthFilter(100))
        }
        etData.setText(oldData)
        // Puts the caret after the pre-filled text so typing continues at its end.
        etData.setSelection(oldData.length)

        val title = intent.getStringExtra("title")
        toolbarTitle.text = title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.ic_close)


        // Added after setText, so filling in the old value does not run this watcher.
        etData.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val newData = s.toString()
                // With old value "Tom": typing "Tom" again or clearing the field disables submit,
                // and "Tommy" enables it.
                btnSubmit.isEnabled = !(TextUtils.isEmpty(newData) || newData == oldData)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        btnSubmit.setOnClickListener {
            val newData: String = etData.text.toString()
            // Repeats the watcher's check, so a click never sends empty or unchanged text.
            if (!TextUtils.isEmpty(newData) && newData != oldData) {
                when (type) {
                    TYPE_USERNAME -> modifyUsername(newData)
                    TYPE_COMPANY -> modifyCompany(newData)
                    else -> modifyIntroduction(newData)
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        //表示是取消修改
        setResult(Activity.RESULT_CANCELED)
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing pending requests keeps their callbacks from touching the dialog or calling
        // finish after the screen is gone.
        mCompositeDisposable.clear()
    }

    /**
     * 修改用户名
     */
    private fun modifyUsername(username: String) {
        // Created here but shown only on subscribe; doFinally dismisses it after success, error or
        // disposal.
        val loadingDialog = indeterminateProgressDialog("数据保存中...")
        // observeOn moves the result to the main thread, because the callbacks show toasts, set
        // the result and finish the activity.
        val disposable = UserService.IMPL.modifyUsername(username)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog.show()
                }
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({ result ->
                    if (result.code == 200) {
                        // Only code 200 counts as saved, and the caller reads the new text under
                        // "newData".
                        val intent = Intent()
                        intent.putExtra("newData", username)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        // Any other code shows the server's message and keeps the screen open so
                        // the user can retry.
                        toast(result.msg)
                    }
                }, { e ->
                    LogUtils.e(TAG, e.message ?: "", e)
                    // Errors such as a failed request are logged with a generic toast, and the
                    // edited text stays for another try.
                    toast("保存失败，请稍后再试")
                })
        mCompositeDisposable.add(disposable)
    }

    /**
     * Same flow as modifyUsername, sending the company text.
     */
    private fun modifyCompany(company: String) {
        val loadingDialog = indeterminateProgressDialog("数据保存中...")
        val disposable = UserService.IMPL.modifyCompany(company)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog.show()
                }
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({ result ->
                    if (result.code == 200) {
                        val intent = Intent()
                        intent.putExtra("newData", company)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        toast(result.msg)
                    }
                }, { e ->
                    LogUtils.e(TAG, e.message ?: "", e)
                    toast("保存失败，请稍后再试")
                })
        mCompositeDisposable.add(disposable)
    }

    /**
     * Same flow again for the introduction; this is also where unknown or missing types end up.
     */
    private fun modifyIntroduction(introduction: String) {
        val loadingDialog = indeterminateProgressDialog("数据保存中...")
        val disposable = UserService.IMPL.modifyIntroduction(introduction)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    loadingDialog.show()
                }
                .doFinally {
                    loadingDialog.dismiss()
                }
                .subscribe({ result ->
                    if (result.code == 200) {
                        val intent = Intent()
                        intent.putExtra("newData", introduction)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        toast(result.msg)
                    }
                }, { e ->
                    LogUtils.e(TAG, e.message ?: "", e)
                    toast("保存失败，请稍后再试")
                })
        mCompositeDisposable.add(disposable)
    }
}
