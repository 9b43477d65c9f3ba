/*
 * Lists a user's answers in pages, filled by pull-to-refresh and by the list's load-more callback.
 * Both paths go through loadData, which shares the page counter and chooses whether to replace or
 * append adapter data. The server's "hasmore" extra decides whether page advances or the list is
 * marked empty or ended. Requests are collected in a CompositeDisposable that is cleared on
 * destroy.
 */
package com.priralor.cementask.ui.user

import android.os.Bundle
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.ui.question.UserAnswersAdapter
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.widget.AskRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_user_answers.*

class UserAnswersActivity : BaseActivity() {

    private val mCompositeDisposable = CompositeDisposable()

    // A uid of 0 means no extra was passed, so it is replaced with the signed-in App uid and the
    // title says "我的回答".
    private var uid = 0

    private var page = 1

    private lateinit var mAdapter: UserAnswersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_answers)
        uid = intent.getIntExtra("uid", 0)
        if (uid == 0) {
            uid = (application as App).uid
            toolbarTitle.text = "我的回答"
        } else {
            toolbarTitle.text = "他的回答"
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        mAdapter = UserAnswersAdapter(this)
        rvAnswers.setAdapter(mAdapter)
        // 刷新
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        // Pull-to-refresh reloads from page 1 and resets rvAnswers.
        swipeRefresh.setOnRefreshListener {
            loadData(true)
            rvAnswers.reset()
        }
        // 加载更多
        rvAnswers.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                loadData(false)
            }
        })
        // The first load is a refresh, so it starts at page 1 and replaces any adapter data.
        loadData(true)
    }

    private fun loadData(refresh: Boolean) {
        // A refresh restarts at page 1. Load-more requests the current page, which only advances
        // on hasmore.
        if (refresh) page = 1
        val disposable = UserService.IMPL.getAnswerList(uid, page)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { swipeRefresh.isRefreshing = refresh }
                .doFinally { swipeRefresh.isRefreshing = false }
                .subscribe({ result ->
                    if (result.code == 200) {
                        if (refresh) {
                            // A refresh replaces the list and load-more appends to it, so page 1
                            // results are never duplicated.
                            mAdapter.setDatas(result.data)
                        } else {
                            mAdapter.addDatas(result.data)
                        }
                        mAdapter.notifyDataSetChanged()
                    }

                    // For example, a first page with "hasmore" equal to "true" moves page to 2,
                    // and the next load-more requests page 2.
                    if (result.extras!!["hasmore"]!!.toBoolean()) {
                        page++
                    } else if (refresh && result.data!!.isEmpty()) {
                        rvAnswers.setEmpty()
                    } else {
                        rvAnswers.setEnd()
                    }
                }, {
                    LogUtils.e(TAG, it.message ?: "", it)
                })
        mCompositeDisposable.add(disposable)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops pending callbacks from updating the adapter or
        // swipeRefresh after teardown.
        mCompositeDisposable.clear()
        super.onDestroy()
    }
}
