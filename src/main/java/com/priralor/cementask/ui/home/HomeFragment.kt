/*
 * Builds the Home tab's list and wires its gestures to a HomePresenter, which fills the list
 * through HomeContract.View. The adapter and presenter are made in onAttach, before onCreateView
 * needs them, and the views are looked up once and kept in fields. Pull-to-refresh reloads feeds
 * and banner, reaching the end of the list asks for more, and the unread-count poll runs only
 * while the tab is resumed and visible.
 */
package com.priralor.cementask.ui.home

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseFragment
import com.priralor.cementask.bean.BannerAd
import com.priralor.cementask.bean.Feed
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.user.MessageBoxActivity
import com.priralor.cementask.widget.AskRecyclerView

import kotlinx.android.synthetic.main.fragment_home.view.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * The Home tab: banner ads and recommended feeds, with the unread message count in the toolbar.
 */
class HomeFragment : BaseFragment(), HomeContract.View {

    private lateinit var mAdapter: HomeAdapter
    private lateinit var mPresenter: HomePresenter

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvFeeds: AskRecyclerView
    private lateinit var tvUnread: TextView

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mAdapter = HomeAdapter(context!!)
        // Made once per attach and reused if the view is recreated: onCreateView subscribes it and
        // onDestroyView unsubscribes it.
        mPresenter = HomePresenter(context, this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater!!.inflate(R.layout.fragment_home, container, false)
        swipeRefresh = root.swipeRefresh
        rvFeeds = root.rvFeeds
        tvUnread = root.tvUnread

        rvFeeds.setVerticalLinearLayout()
        rvFeeds.adapter = mAdapter
        rvFeeds.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                mPresenter.loadMoreFeeds()
            }
        })

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener {
            mPresenter.loadFeeds()
            mPresenter.loadBannerAds()
        }

        root.btnMessage.setOnClickListener {
            // A positive uid means a user is logged in; otherwise the message button leads to
            // login.
            if ((activity!!.application as App).uid > 0) {
                context.startActivity<MessageBoxActivity>()
            } else {
                context.startActivity<LoginActivity>()
            }
        }

        // Cached feeds and ads first, then the service's.
        mPresenter.subscribe()
        return root
    }

    override fun onResume() {
        super.onResume()
        // Hidden tabs are resumed with the activity too; only the shown one polls.
        if (!isHidden) mPresenter.startPollUnreadMessageNum()
    }

    override fun onPause() {
        super.onPause()
        // Safe to call when no poll runs, since the presenter only disposes a handle that may be
        // null.
        mPresenter.stopPollUnreadMessageNum()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The presenter's start stops any running poll first, so repeated show events never stack
        // polls.
        if (hidden) mPresenter.stopPollUnreadMessageNum() else mPresenter.startPollUnreadMessageNum()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mPresenter.unsubscribe()
    }

    override fun setLoadingIndicator(active: Boolean) {
        swipeRefresh.isRefreshing = active
    }

    override fun showFeeds(feeds: List<Feed>, refresh: Boolean) {
        if (refresh) {
            mAdapter.setDatas(feeds)
            // A refresh replaces the data and puts the footer back into its loading state, so
            // load-more can fire again.
            rvFeeds.reset()
        } else {
            mAdapter.addDatas(feeds)
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun showBannerAds(bannerAds: List<BannerAd>) {
        mAdapter.setBannerData(bannerAds)
    }

    override fun showNoMore() {
        rvFeeds.setEnd()
    }

    override fun showUnreadMessageNum(num: Int) {
        if (num > 0) {
            // The badge is capped: 150 shows 99+, 7 shows 7, and 0 or less hides it.
            tvUnread.text = if (num > 99) "99+" else num.toString()
            tvUnread.visibility = View.VISIBLE
        } else {
            tvUnread.visibility = View.GONE
        }
    }

    override fun showTipAfterRefresh(tip: String) {
        // context is null once the fragment is detached, and then no toast is shown.
        context?.toast(tip)
    }
}
