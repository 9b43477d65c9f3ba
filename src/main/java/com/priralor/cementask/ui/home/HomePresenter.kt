/*
 * Loads the Home tab's data from the cache and the network and drives the view through
 * HomeContract.View. subscribe shows the cached feeds and banner ads first, then fetches both from
 * the service. A successful service refresh overwrites the cache and sets loaded, after which a
 * late cache result is ignored. offset tracks paging, loading guards it, and each refresh compares
 * feed keys with the last shown set to count new items. One-off requests share a
 * CompositeDisposable cleared in unsubscribe, while the unread poll has its own handle so it can
 * start and stop with the tab.
 */
package com.priralor.cementask.ui.home

import android.content.Context

import com.priralor.cementask.App
import com.priralor.cementask.api.FeedService
import com.priralor.cementask.api.MessageService
import com.priralor.cementask.db.BannerAdDataSource
import com.priralor.cementask.db.FeedDataSource
import com.priralor.cementask.util.LogUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class HomePresenter(context: Context, private val mView: HomeContract.View) : HomeContract.Presenter {
    /**
     * Cast to App for the uid and the data-source singletons; the application context outlives the
     * fragment.
     */
    private val mApp = context.applicationContext as App
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Kept apart from the composite so stopping the poll leaves other requests running;
     * unsubscribe stops both.
     */
    private var mPollDisposable: Disposable? = null

    // Rows already shown, which is the offset the next load-more asks for.
    private var offset = 0
    // Set once a refresh from the service has been shown, so the cache no longer replaces it.
    private var loaded = false
    /**
     * True while a feed request is in flight; cleared in doFinally after success, error or
     * disposal.
     */
    private var loading = false
    // Feeds shown before the last refresh, to count the new ones.
    private var lastKeys = setOf<Pair<String, Int>>()

    override fun subscribe() {
        loadHistoryFeed()
        loadBannerAds()
        loadFeeds()
    }

    override fun unsubscribe() {
        mCompositeDisposable.clear()
        stopPollUnreadMessageNum()
    }

    override fun loadHistoryFeed() {
        // The queries emit again on every write to their table, so only the first result is taken.
        val feeds = FeedDataSource.getInstance(mApp).getFeeds(0, CACHE_ROWS).take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // If the service refresh already arrived, the older cache is not drawn over
                    // it. Setting offset to the cached count lets a load-more before any refresh
                    // continue after the cached rows.
                    if (!loaded && it.isNotEmpty()) {
                        mView.showFeeds(it, true)
                        offset = it.size
                        lastKeys = it.map { f -> f.type to f.docId }.toSet()
                    }
                }, { e -> LogUtils.e("HomePresenter", e.message ?: "", e) })
        val ads = BannerAdDataSource.getInstance(mApp).getBannerAds().take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // An empty cache leaves the banner as it is instead of clearing it.
                    if (it.isNotEmpty()) mView.showBannerAds(it)
                }, { e -> LogUtils.e("HomePresenter", e.message ?: "", e) })
        mCompositeDisposable.addAll(feeds, ads)
    }

    override fun loadBannerAds() {
        val disposable = FeedService.IMPL.getBannerAds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.code == 200) {
                        // A non-200 code leaves banner and cache untouched, while null data clears
                        // both.
                        val ads = result.data ?: listOf()
                        mView.showBannerAds(ads)
                        BannerAdDataSource.getInstance(mApp).saveBannerAds(ads)
                    }
                }, { e -> LogUtils.e("HomePresenter", e.message ?: "", e) })
        mCompositeDisposable.add(disposable)
    }

    /**
     * Refresh: the first rows again.
     */
    override fun loadFeeds() {
        loadFeeds(true)
    }

    /**
     * The rows after those already shown.
     */
    fun loadMoreFeeds() {
        loadFeeds(false)
    }

    private fun loadFeeds(refresh: Boolean) {
        // A load-more while another load runs would ask for the same rows twice.
        if (loading && !refresh) return
        loading = true
        // A refresh always asks from row 0; load-more asks from the number of rows already shown.
        val disposable = FeedService.IMPL.getFeeds(if (refresh) 0 else offset)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { mView.setLoadingIndicator(refresh) }
                .doFinally {
                    loading = false
                    mView.setLoadingIndicator(false)
                }
                .subscribe({ result ->
                    if (result.code == 200) {
                        val feeds = result.data ?: listOf()
                        mView.showFeeds(feeds, refresh)
                        if (refresh) {
                            loaded = true
                            offset = feeds.size
                            // Keys are (type, docId). Example: last keys {("q",1),("q",2)} and a
                            // new page ("q",2),("q",3),("a",1) give newNum 2, and those three
                            // become the new key set.
                            val newNum = feeds.count { !lastKeys.contains(it.type to it.docId) }
                            lastKeys = feeds.map { it.type to it.docId }.toSet()
                            mView.showTipAfterRefresh(if (newNum > 0) "为你推荐了${newNum}条新内容" else "暂无新内容")
                            // Reads return the newest _id first, so the list is saved reversed to
                            // read back in the same order.
                            val feedDataSource = FeedDataSource.getInstance(mApp)
                            // Cleared first so the cache holds only the newest first page.
                            feedDataSource.deleteAll()
                            feedDataSource.saveFeeds(feeds.reversed())
                        } else {
                            // Example: 20 rows shown plus a page of 20 moves offset to 40 for the
                            // next request.
                            offset += feeds.size
                        }
                        // Paging comes from the "hasmore" extra; false puts the list footer into
                        // its end state.
                        if (!result.extras!!["hasmore"]!!.toBoolean()) {
                            mView.showNoMore()
                        }
                    }
                }, { e -> LogUtils.e("HomePresenter", e.message ?: "", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun loadUnreadMessageNum() {
        val disposable = unreadNum()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ mView.showUnreadMessageNum(it) },
                        { e -> LogUtils.e("HomePresenter", e.message ?: "", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun startPollUnreadMessageNum() {
        stopPollUnreadMessageNum()
        // An initial delay of 0 fetches at once, then every POLL_SECONDS.
        mPollDisposable = Observable.interval(0, POLL_SECONDS, TimeUnit.SECONDS)
                .flatMap {
                    // Errors are swallowed per tick so one failed request doesn't end the interval
                    // stream.
                    unreadNum().onErrorResumeNext { e: Throwable ->
                        LogUtils.e("HomePresenter", e.message ?: "", e)
                        Observable.empty<Int>()
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { mView.showUnreadMessageNum(it) }
    }

    override fun stopPollUnreadMessageNum() {
        mPollDisposable?.dispose()
        mPollDisposable = null
    }

    /**
     * The unread count of the logged-in user, 0 when logged out.
     */
    private fun unreadNum(): Observable<Int> {
        if (mApp.uid <= 0) return Observable.just(0)
        // Non-200 responses and null data both count as 0.
        return MessageService.IMPL.getUnread().map { if (it.code == 200) it.data ?: 0 else 0 }
    }

    companion object {
        private const val CACHE_ROWS = 20
        private const val POLL_SECONDS = 30L
    }
}
