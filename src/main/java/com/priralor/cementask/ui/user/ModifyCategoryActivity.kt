/*
 * Lets the user pick categories and saves the choice. On start it fetches every category and the
 * user's current ones together, then draws one toggleable label per category, pre-selected from
 * the user's set. All selection state lives in checkedCids, which the label clicks and the submit
 * button read and change. A successful save returns the chosen names to the caller and closes the
 * screen.
 */
package com.priralor.cementask.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Category
import com.priralor.cementask.bean.Result
import com.priralor.cementask.bean.UserCategory
import com.priralor.cementask.util.LogUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

import kotlinx.android.synthetic.main.activity_modify_category.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.toast

class ModifyCategoryActivity : BaseActivity() {
    companion object {
        val REQUEST_CODE = 1000
    }

    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Chosen category ids in insertion order (mutableSetOf keeps it), so ids already saved come
     * first and newly clicked ones follow.
     */
    private val checkedCids = mutableSetOf<Int>()
    private val categories = mutableListOf<Category>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_category)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationIcon(R.drawable.ic_close)
        loadData()
    }

    /**
     * Runs once from onCreate; initView depends on both lists being filled here first.
     */
    private fun loadData() {
        // Load all categories together with the ones the user has already chosen
        val disposable = Observable.zip(QuestionService.IMPL.getCategories(), UserService.IMPL.getCategories(),
            BiFunction<Result<List<Category>>, Result<List<UserCategory>>, Pair<Result<List<Category>>, Result<List<UserCategory>>>> { t1, t2 ->
                t1 to t2
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Both responses must report 200, otherwise no labels or submit handler are set up
                // and nothing is shown; network errors are only logged.
                if (it.first.code == 200 && it.second.code == 200) {
                    it.second.data?.forEach {
                        checkedCids += it.cid
                    }
                    categories.addAll(it.first.data!!)
                    initView()
                }
            }, { LogUtils.e(TAG, it.message ?: "", it) })
        mCompositeDisposable.add(disposable)
    }

    /**
     * Adds views without clearing flexboxLayout, so it relies on being called only once.
     */
    private fun initView() {
        categories.forEach {
            TextView(this).apply {
                text = it.name
                gravity = Gravity.CENTER
                setPadding(dip(16), dip(8), dip(16), dip(8))
                textSize = 14f
                // The starting style mirrors the user's saved categories; the click handler below
                // keeps style and set membership in step.
                if (checkedCids.contains(it.id)) {
                    setBackgroundResource(R.drawable.shape_lable_checked)
                    setTextColor(Color.WHITE)
                } else {
                    setBackgroundResource(R.drawable.shape_lable_normal)
                    setTextColor(resources.getColor(R.color.colorTextPrimary))
                }

                // Copies the id because inside setOnClickListener the name it refers to the
                // clicked View, not the Category.
                val cid = it.id
                setOnClickListener {
                    if (checkedCids.contains(cid)) {
                        setBackgroundResource(R.drawable.shape_lable_normal)
                        setTextColor(resources.getColor(R.color.colorTextPrimary))
                        checkedCids -= cid
                    } else {
                        setBackgroundResource(R.drawable.shape_lable_checked)
                        setTextColor(Color.WHITE)
                        checkedCids += cid
                    }
                }
            }.let {
                flexboxLayout.addView(it)
            }
        }

        btnSubmit.setOnClickListener {
            // With nothing selected the tap is ignored without any message.
            if (checkedCids.isEmpty()) return@setOnClickListener
            // For a set {3, 7} this sends "3,7".
            val cids = checkedCids.joinToString(separator = ",")

            val loadingDialog = indeterminateProgressDialog(message = "数据保存中...")
            val disposable = UserService.IMPL.modifyCategory(cids)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { loadingDialog.show() }
                .doFinally { loadingDialog.dismiss() }
                .subscribe({
                    if (it.code == 200) {
                        Intent().apply {
                            // Names of the chosen categories, each preceded by a space
                            var newData = ""
                            // Names follow checkedCids order; with ids {3, 7} named Math and Art
                            // the extra is " Math Art". An id that matches no loaded category adds
                            // nothing.
                            checkedCids.forEach {
                                val cid = it
                                this@ModifyCategoryActivity.categories.forEach {
                                    if (cid == it.id) {
                                        newData += " ${it.name}"
                                    }
                                }
                            }
                            putExtra("newData", newData)
                        }.let {
                            setResult(Activity.RESULT_OK, it)
                            finish()
                        }
                    } else {
                        // A non-200 reply keeps the screen open and shows the server message.
                        toast(it.msg)
                    }
                }, {
                    LogUtils.e(TAG, it.message ?: "", it)
                })
            mCompositeDisposable.add(disposable)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Leaving this way sets no result, so the caller receives RESULT_CANCELED.
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear() cancels pending requests so their callbacks cannot touch views after the
        // activity is gone.
        mCompositeDisposable.clear()
    }
}
