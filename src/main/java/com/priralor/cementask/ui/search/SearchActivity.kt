/*
 * Lists the saved search words and turns the keyboard's search action into a saved word and a
 * SearchResultActivity launch with the "keyword" extra. The list comes from a SearchWordDataSource
 * query that re-emits on each change, so saving a word needs no manual refresh. The subscription
 * is held in a CompositeDisposable and cleared in onDestroy.
 */
package com.priralor.cementask.ui.search

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.inputmethod.EditorInfo

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.db.SearchWordDataSource
import com.priralor.cementask.util.LogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_search.*

import org.jetbrains.anko.startActivity

/**
 * The search box with the saved search words. Searching saves the word and opens the results.
 */
class SearchActivity : BaseActivity() {

    private val mCompositeDisposable = CompositeDisposable()
    private val mAdapter = SearchHistoryAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        rvHistory.layoutManager = LinearLayoutManager(this)
        rvHistory.adapter = mAdapter

        btnCancel.setOnClickListener { finish() }

        btnClear.setOnClickListener {
            SearchWordDataSource.getInstance(this).deleteAll()
            // Emptied at once instead of waiting for the query to emit again.
            mAdapter.setDatas(null)
            mAdapter.notifyDataSetChanged()
        }

        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyword = etSearch.text.toString()
                // An empty box does nothing.
                if (!TextUtils.isEmpty(keyword)) {
                    SearchWordDataSource.getInstance(this).saveSearchWord(keyword)
                    startActivity<SearchResultActivity>("keyword" to keyword)
                }
                // The search action is consumed even when the box is empty; any other action falls
                // through to default handling.
                true
            } else false
        }

        // The query emits again whenever the words are saved or cleared, so the list stays current.
        val disposable = SearchWordDataSource.getInstance(this).getSearchWords()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mAdapter.setDatas(it)
                    mAdapter.notifyDataSetChanged()
                }, { e -> LogUtils.e(TAG, e.message ?: "", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
    }
}
