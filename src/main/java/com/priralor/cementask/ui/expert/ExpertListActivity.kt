/*
 * Shows a paged list of experts for one category, whose id and title come from the cid and title
 * extras of the launching intent. loadExperts fetches a page from ExpertService: a refresh
 * replaces the adapter's data from page 1, while load-more from AskRecyclerView appends the
 * current page. The server's hasmore flag decides whether page advances or the list is marked as
 * ended or empty. All requests are held in one CompositeDisposable that onDestroy clears.
 */
package com.priralor.cementask.ui.expert

import android.os.Bundle

import com.priralor.cementask.R
import com.priralor.cementask.api.ExpertService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.widget.AskRecyclerView
import android.support.v7.widget.DividerItemDecoration

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_expert_list.*

class ExpertListActivity : BaseActivity() {
    private lateinit var cid: String
    // Index of the next page to request. It starts at 1 and advances only when the server reports
    // more.
    private var page = 1
    private lateinit var mAdapter: ExpertsAdapter
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expert_list)
        cid = intent.getStringExtra("cid")
        val title = intent.getStringExtra("title")
        toolbarTitle.text = title
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        mAdapter = ExpertsAdapter(this)
        rvExperts.setVerticalLinearLayout()
        rvExperts.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        rvExperts.adapter = mAdapter
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener {
            loadExperts(true)
            rvExperts.reset()
        }
        rvExperts.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                loadExperts(false)
            }
        })
        loadExperts(true)
    }

    private fun loadExperts(refresh: Boolean) {
        // A refresh restarts paging at page 1. Load-more requests the current page.
        if (refresh) page = 1
        // The spinner turns on at subscription and off when the request ends by success, error or
        // disposal, so it also shows during load-more.
        val disposable = ExpertService.IMPL.getExpertList(cid, page)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { swipeRefresh.isRefreshing = true }
                .doFinally { swipeRefresh.isRefreshing = false }
                .subscribe({ result ->
                    if (result.code == 200) {
                        // A code other than 200 leaves both the adapter data and page untouched.
                        if (refresh) mAdapter.setDatas(result.data) else mAdapter.addDatas(result.data)
                        // hasmore is read as a string, and only "true" in any letter case advances
                        // paging. A missing extras map or key throws here, and the error goes to
                        // the logging handler below. Example: a refresh of page 1 with hasmore
                        // true leaves page at 2; a load-more then fetches page 2, and if that
                        // reports false the list gets its end marker while page stays 2.
                        val hasmore = result.extras!!["hasmore"]!!
                        if (hasmore.toBoolean()) {
                            page++
                        } else {
                            // No further pages: an empty first page shows the empty state,
                            // otherwise the end marker.
                            if (refresh && result.data!!.isEmpty()) rvExperts.setEmpty() else rvExperts.setEnd()
                        }
                        mAdapter.notifyDataSetChanged()
                    }
                }, { e-> LogUtils.e(TAG, e.message?:"", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()

        mCompositeDisposable.clear()
    }
}
