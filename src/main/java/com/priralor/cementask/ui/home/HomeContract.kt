/*
 * Defines the home screen's view/presenter pair. The presenter loads feeds, history feeds, banner
 * ads and unread message counts, and hands the results to the View through these callbacks.
 * Polling of the unread count is started and stopped explicitly.
 */
package com.priralor.cementask.ui.home

import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.BannerAd
import com.priralor.cementask.bean.Feed

interface HomeContract {
    interface View {
        fun setLoadingIndicator(active: Boolean)
        fun showFeeds(feeds: List<Feed>, refresh: Boolean)
        fun showBannerAds(bannerAds: List<BannerAd>)
        fun showNoMore()
        fun showUnreadMessageNum(num: Int)
        fun showTipAfterRefresh(tip: String)
    }

    interface Presenter : BasePresenter {
        fun loadFeeds()
        fun loadHistoryFeed()
        fun loadBannerAds()
        fun loadUnreadMessageNum()
        fun startPollUnreadMessageNum()
        fun stopPollUnreadMessageNum()
    }
}
