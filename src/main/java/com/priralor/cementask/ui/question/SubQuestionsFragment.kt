/*
 * Shows one category's question list and loads it lazily: the presenter is subscribed only once
 * the view exists and the page is visible to the user, whichever of the two happens last. The
 * isPrepared and isLoaded flags make the first load happen only once. The presenter calls back
 * through setLoadingIndicator, showQuestions, showNoMore and showEmpty. Pull-to-refresh and
 * scroll-to-bottom both go through loadQuestions, with true or false telling the presenter whether
 * to start over or append. Tearing the view down clears isPrepared and unsubscribes the presenter.
 */
package com.priralor.cementask.ui.question

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseFragment
import com.priralor.cementask.bean.Question
import com.priralor.cementask.widget.AskRecyclerView

/**
 * Description: 用于显示问题列表的内部 Fragment
 */

class SubQuestionsFragment : BaseFragment(), QuestionsContract.View {

    private lateinit var mAdapter: QuestionsAdapter
    private lateinit var mPresenter: QuestionsPresenter

    private lateinit var rvQuestions: AskRecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    // fragment 是否被创建
    private var isPrepared = false
    // 数据是否已加载
    private var isLoaded = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // The hint can arrive before onAttach or onCreateView, when the presenter or views are not
        // ready yet, so isPrepared blocks that early call.
        if (isVisibleToUser && isPrepared && !isLoaded) {
            // 加载数据，并把标志位 isLoaded 设为 true
            mPresenter.subscribe()
            isLoaded = true
        }
    }

    /**
     * 初始化 Adapter 和 Presenter
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Throws if the fragment is attached with a null context.
        mAdapter = QuestionsAdapter(context!!)

        // The "cid" argument comes from newInstance; if it is missing, the category falls back to
        // "newest".
        val cid = arguments.getString("cid", "newest")
        mPresenter = QuestionsPresenter(cid, this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater!!.inflate(R.layout.fragment_questions_sub, container, false)

        rvQuestions = view.findViewById(R.id.rv_questions)
        rvQuestions.setVerticalLinearLayout()
        rvQuestions.adapter = mAdapter

        // 下拉刷新
        swipeRefresh = view.findViewById(R.id.swipe_refresh)
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        // Refresh asks for the first page again (true) and resets the list's load-more state.
        swipeRefresh.setOnRefreshListener {
            mPresenter.loadQuestions(true)
            rvQuestions.reset()
        }

        // 上拉加载
        rvQuestions.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                mPresenter.loadQuestions(false)
            }
        })

        // 将 isPrepared 置为 true，获取数据
        isPrepared = true

        // 第一次进入需加载 (若为滑动到该页面的 position，则该 fragment 设为可见时会加载数据
        if (userVisibleHint && !isLoaded) {
            mPresenter.subscribe()
            isLoaded = true
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // ViewPager 中的 Fragment 通过 viewpager.adapter.getItem() 复用，因此在此处将 isPrepared 标志位置为 false
        isPrepared = false
        // Pairs with the subscribe call made on load.
        mPresenter.unsubscribe()
    }

    /**
     * 显示加载指示器
     */
    override fun setLoadingIndicator(active: Boolean) {
        swipeRefresh.isRefreshing = active
    }

    /**
     * refresh 标志位用来区别刷新或者加载更多
     */
    override fun showQuestions(questions: List<Question>, refresh: Boolean) {
        // A refresh replaces the adapter data, and a load-more appends to it. Either way the whole
        // list is redrawn.
        if (refresh) {
            mAdapter.setDatas(questions)
        } else {
            mAdapter.addDatas(questions)
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun showNoMore() {
        rvQuestions.setEnd()
    }

    override fun showEmpty() {
        rvQuestions.setEmpty()
    }

    companion object {
        /**
         * Stores cid in the arguments Bundle so onAttach can read it back after the fragment is
         * recreated.
         */
        fun newInstance(cid: String): SubQuestionsFragment {
            val fragment = SubQuestionsFragment()
            val bundle = Bundle()
            bundle.putString("cid", cid)
            fragment.arguments = bundle

            return fragment
        }
    }
}
