/*
 * Lets the user type a keyword and search experts page by page, showing results through an
 * ExpertsAdapter in rvResult. Pressing the keyboard's search action stores the keyword and calls
 * doSearch with refresh set, which starts again at page 1. Scrolling to the end calls doSearch for
 * the next page with the same keyword. Each request's subscription goes into mCompositeDisposable,
 * and onDestroy clears it so late responses no longer reach the views. Editing the text hides both
 * the list and the empty view until the next search.
 */
package com.priralor.cementask.ui.expert

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.view.inputmethod.EditorInfo

import com.priralor.cementask.R
import com.priralor.cementask.api.ExpertService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.widget.AskRecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_expert_search.*

/**
 * Activity to search experts.
 *
 * @property mAdapter an [ExpertsAdapter]
 * @property page search page
 * @property keyword search keyword
 */
class ExpertSearchActivity : BaseActivity(), TextView.OnEditorActionListener {

    private val mCompositeDisposable = CompositeDisposable()
    private val mAdapter = ExpertsAdapter(this)
    // Next page to request. A refreshing search resets it to 1, and it advances only when the
    // server reports more results.
    private var page = 1
    private lateinit var keyword: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expert_search)

        // init views
        rvResult.adapter = mAdapter
        btnCancel.setOnClickListener { finish() }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // hide views when editing
                rvResult.visibility = View.GONE
                emptyView.visibility = View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        etSearch.setOnEditorActionListener(this)

        rvResult.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                doSearch(keyword, false)
            }
        })
    }

    // Returns true only for the search action with non-empty text, consuming it. Any other action,
    // or an empty field, returns false so the default handling runs.
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // fetch data from network
            keyword = etSearch.text.toString()
            if (!TextUtils.isEmpty(keyword)) {
                doSearch(keyword, true)
                return true
            }
        }

        return false
    }

    private fun doSearch(keyword: String, refresh: Boolean) {
        if (refresh) page = 1
        ExpertService.IMPL.search(keyword, page)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Runs when the request is subscribed, showing the list in its loading state
                    // before any result arrives.
                    rvResult.visibility = View.VISIBLE
                    rvResult.setLoading()
                }
                .subscribe({
                    // update views after data is available.
                    if (it.code == 200) {
                        // A refresh replaces the rows and a load-more appends them. Responses
                        // whose code isn't 200 change nothing, and errors are only logged.
                        if (refresh) {
                            mAdapter.setDatas(it.data)
                        } else {
                            mAdapter.addDatas(it.data)
                        }
                        mAdapter.notifyDataSetChanged()
                        // page still holds the requested page here, so this is true only for the
                        // first page's response.
                        if (page == 1) {
                            // show empty view if no results
                            if (it.data!!.isEmpty()) {
                                rvResult.visibility = View.GONE
                                emptyView.visibility = View.VISIBLE
                            } else {
                                rvResult.visibility = View.VISIBLE
                                emptyView.visibility = View.GONE
                            }
                        }
                        // Example: page 1 returns hasmore true, so page becomes 2 and the next
                        // load-more fetches page 2. When hasmore is false, page stays as it is and
                        // the list shows its end, or its empty state if this page had no items.
                        if (it.extras!!["hasmore"]!!.toBoolean()) {
                            page++
                        } else {
                            if (it.data!!.isEmpty()) {
                                rvResult.setEmpty("")
                            } else {
                                rvResult.setEnd("")
                            }
                        }
                    }
                }, { e -> LogUtils.e(TAG, e.message ?: "", e) })
                .also {
                    mCompositeDisposable.add(it)
                }
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
    }
}
