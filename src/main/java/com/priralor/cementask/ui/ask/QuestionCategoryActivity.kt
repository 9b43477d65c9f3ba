/*
 * Lets the user pick one category for a question whose title, description, hidden flag, invited
 * experts and credit come in as extras on the launching intent, and then saves the question.
 * onCreate connects the list to the adapter and the button to submit, then starts loading the
 * categories. The adapter holds the tapped category in checkedItem, which submit reads. Each
 * network subscription goes into one composite disposable, which onDestroy clears so that no
 * callback reaches the views of a destroyed activity.
 */
package com.priralor.cementask.ui.ask

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.priralor.cementask.R
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.priralor.cementask.util.LogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_question_category.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.toast

class QuestionCategoryActivity : BaseActivity() {
    /**
     * Holds the category load and every submit subscription, so that onDestroy can dispose all of
     * them together.
     */
    private val mCompositeDisposable: CompositeDisposable = CompositeDisposable()

    private val mAdapter: QuestionCategoryAdapter = QuestionCategoryAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_category)

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.adapter = mAdapter
        btnSubmit.setOnClickListener {
            submit()
        }

        loadData()
    }

    private fun loadData() {
        val disposable = QuestionService.IMPL
                .getCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.code == 200) {
                        // Categories are appended only when the result code is 200. Any other
                        // code, or an error, leaves the list as it was, and an error is only
                        // logged.
                        mAdapter.addDatas(result.data)
                        mAdapter.notifyDataSetChanged()
                    }
                }, { e ->
                    LogUtils.e(TAG, e.message ?: "", e)
                })
        mCompositeDisposable.add(disposable)
    }

    private fun submit() {
        // checkedItem stays null until a row is tapped, so an alert stops the submission instead
        // of sending a question with no category.
        if (mAdapter.checkedItem == null) {
            alert("请选择一个问题类别后提交！").show()
        } else {
            val title = intent.getStringExtra("title")
            val description = intent.getStringExtra("description")
            // The boolean extra is sent as 1 or 0, and a missing extra counts as 0.
            val hidden = if (intent.getBooleanExtra("hidden", false)) 1 else 0
            // Each parcelable is cast to User. A missing extra gives null, so the id string below
            // stays empty.
            val inviteExperts = intent.getParcelableArrayExtra("inviteExperts")?.map { it as User }
            // Builds a comma-separated list of uids. For example, uids 3 and 7 give "3,7," and
            // dropping the last character leaves "3,7". With no experts, the string stays empty
            // and nothing is dropped.
            var ids = ""
            inviteExperts?.forEach {
                ids += "${it.uid},"
            }
            // Drop the trailing comma
            if (ids.isNotEmpty()) {
                ids = ids.dropLast(1)
            }
            val credit = intent.getIntExtra("credit", 0)
            val cid = mAdapter.checkedItem!!.id
            // The button is disabled before the request to block double submission. doFinally
            // turns it back on after success, error or disposal.
            btnSubmit.isEnabled = false
            val dialog = indeterminateProgressDialog("数据提交中...")
            val disposable = QuestionService.IMPL
                    .saveQuestion(title, description, hidden, credit, ids, cid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { dialog.show() }
                    .doFinally {
                        dialog.dismiss()
                        btnSubmit.isEnabled = true
                    }
                    .subscribe({ result ->
                        if (result.code == 200) {
                            // On success, this closes the asking screen and this one, then opens
                            // the detail screen with the returned data as the qid.
                            AskQuestionActivity.instance.finish()
                            finish()
                            startActivity(intentFor<QuestionDetailActivity>("qid" to result.data))
                        }
                    }, { e ->
                        LogUtils.e(TAG, e.message ?: "", e)
                        // The failure toast appears after doFinally has re-enabled the button, so
                        // the user can retry.
                        toast("提交失败，请稍后再试")
                    })
            mCompositeDisposable.add(disposable)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        mCompositeDisposable.clear()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }
}
