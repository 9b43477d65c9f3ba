/*
 * Runs a keyword search over questions and pages through the results in a list. The keyword
 * arrives as the "keyword" intent extra, fills the search box and starts the first search.
 * Pressing the keyboard's search action saves the typed word and searches again from page one, and
 * reaching the end of the list loads the next page. All three paths go through doSearch and share
 * its page counter, and each request is kept in one CompositeDisposable that is cleared in
 * onDestroy.
 */
package com.priralor.cementask.ui.search

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.db.SearchWordDataSource
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.question.QuestionsAdapter
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.widget.AskRecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_search_result.*

import org.jetbrains.anko.clearTop
import org.jetbrains.anko.intentFor

class SearchResultActivity : BaseActivity(),TextView.OnEditorActionListener {

    /**
     * Holds the search subscriptions so onDestroy can drop any still running along with their UI
     * callbacks.
     */
    private val mCompositeDisposable:CompositeDisposable = CompositeDisposable()
    private val mAdapter:QuestionsAdapter = QuestionsAdapter(this)
    /**
     * Next page to request. A refreshing search resets it to 1, and it goes up by one only after a
     * response that reports more pages.
     */
    private var page:Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_result)

        //获取关键字
        val keyword = intent.getStringExtra("keyword")
        etSearch.setText(keyword)
        // Places the cursor after the last character of the prefilled keyword.
        etSearch.setSelection(keyword.length)
        //设置adapter
        rvResult.setAdapter(mAdapter)

        //取消
        btnCancel.setOnClickListener {
            startActivity(intentFor<MainActivity>().clearTop())
        }

        //输入文本转变
        etSearch.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Any edit hides both the results and the empty view, so old results are not shown
                // under text they no longer match.
                rvResult.visibility = View.GONE
                emptyView.visibility = View.GONE
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        //回车事件
        etSearch.setOnEditorActionListener(this)

        //加载回调
        rvResult.setOnLoadMoreListener(object:AskRecyclerView.OnLoadMoreListener{
            override fun onLoadMore() {
                // Load-more pages with the keyword of the last search, which stays in etSearch.
                doSearch(etSearch.text.toString(),false)
            }

        })

        //第一次进入执行搜索
        doSearch(keyword!!,true)
    }

    /**
     * Returns true only when the search action comes with non-empty text. Otherwise false lets the
     * editor handle the action as usual.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if(actionId == EditorInfo.IME_ACTION_SEARCH){
            val keyword = etSearch.text.toString()
            if(!TextUtils.isEmpty(keyword)){
                SearchWordDataSource.getInstance(this).saveSearchWord(keyword)
                doSearch(keyword,true)
                return true
            }
        }
        return false
    }

    /**
     * 执行搜索
     */
    private fun doSearch(keyword:String,refresh:Boolean){
        // A refresh restarts paging at 1. A load-more keeps the current page, which the previous
        // response has already advanced.
        if(refresh){
            page = 1
        }
        val disposable = QuestionService.IMPL.search(keyword,page)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({
                    // Shows the list in its loading state as soon as the request is subscribed.
                    rvResult.visibility = View.VISIBLE
                    rvResult.setLoading()
                })
                .subscribe({
                    // A response with any other code changes neither the list nor the page
                    // counter.
                    if(it.code == 200){
                        if(refresh)
                            // A refresh replaces the adapter's data, and a load-more appends to
                            // it.
                            mAdapter.setDatas(it.data)
                        else mAdapter.addDatas(it.data)
                        mAdapter.notifyDataSetChanged()
                        // Only the first page decides between the list and the empty view. An
                        // empty later page leaves both as they are.
                        if(page == 1){
                            if(it.data!!.isEmpty()){
                                rvResult.visibility = View.GONE
                                emptyView.visibility = View.VISIBLE
                            }
                            else{
                                rvResult.visibility = View.VISIBLE
                                emptyView.visibility = View.GONE
                            }
                        }
                        // For example, a first page with hasmore "true" sets page to 2, so the
                        // next load-more asks for page 2. For any other value (toBoolean is true
                        // only for "true", ignoring case), the list footer shows the empty state
                        // if this page had no items and the end state otherwise.
                        if(it.extras!!["hasmore"]!!.toBoolean()){
                            page++
                        }else{
                            if(it.data!!.isEmpty()){
                                rvResult.setEmpty("")
                            } else{
                                rvResult.setEnd("")
                            }
                        }
                    }
                }, { e -> LogUtils.e(TAG, e.message ?: "", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes the held subscriptions but leaves the container usable.
        mCompositeDisposable.clear()
    }
}
