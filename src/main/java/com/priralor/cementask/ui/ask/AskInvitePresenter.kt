/*
 * Loads category tabs and pages of users for the invite screen and pushes the results to the view
 * on the main thread. loadCategories runs first via subscribe, sends the tabs, then chains the
 * first page of the following list. loadExperts serves refreshes and load-more for one tab. Both
 * share page, the next page to request, and one CompositeDisposable that unsubscribe and every
 * refresh clear.
 */
package com.priralor.cementask.ui.ask

import com.priralor.cementask.api.ExpertService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.util.LogUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class AskInvitePresenter(private val mView: AskInviteContract.View) : AskInviteContract.Presenter {
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Next page to request. For example, a refresh asks for page 1, a reply with hasmore true
     * moves it to 2, and the next load-more asks for page 2.
     */
    private var page = 1

    override fun subscribe() {
        loadCategories()
    }

    override fun unsubscribe() {
        mCompositeDisposable.clear()
    }

    override fun loadCategories() {
        val disposable = ExpertService.IMPL.getCategoryList()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap {
                    if (it.code == 200) {
                        // The following tab always comes first, tagged following, ahead of the
                        // server's categories, whose ids become the tab tags.
                        val list = mutableListOf("关注" to "following")
                        it.data!!.forEach {
                            list.add(it.name to it.id.toString())
                        }
                        mView.showCategories(list)
                        // Chains the first page of the following list so the first tab has content
                        // without any tab selection.
                        UserService.IMPL.getFollowingList(0, 1)
                                .observeOn(AndroidSchedulers.mainThread())
                    } else {
                        // A non-200 category reply ends the chain, and the error handler below
                        // only logs it.
                        Observable.error(Exception("分类获取失败"))
                    }
                }
                .doOnSubscribe {
                    mView.setLoadingIndicator(true)
                }
                .doFinally {
                    mView.setLoadingIndicator(false)
                }
                .subscribe({
                    if (it.code == 200) {
                        mView.showExperts(it.data!!, true)
                        if (it.extras!!["hasmore"]!!.toBoolean()) {
                            page++
                        } else {
                            if (it.data!!.isEmpty()) {
                                mView.showEmpty()
                            } else {
                                mView.showNoMore()
                            }
                        }
                    }
                }, {
                    LogUtils.e("AskInvitePresenter", it.message ?: "", it)
                })
        mCompositeDisposable.add(disposable)
    }

    override fun loadExperts(cid: String, refresh: Boolean) {
        if (refresh) {
            page = 1
            // A pending page of the tab shown before must not land in this list or move the page.
            mCompositeDisposable.clear()
        }
        // The following tab has its own endpoint; any other tag is passed on as a category id.
        val disposable = (if (cid == "following") {
            UserService.IMPL.getFollowingList(0, page)
        } else {
            ExpertService.IMPL.getExpertList(cid, page)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Only refreshes show the swipe spinner; load-more starts with it off.
                    mView.setLoadingIndicator(refresh)
                }
                .doFinally {
                    mView.setLoadingIndicator(false)
                }
                .subscribe({
                    if (it.code == 200) {
                        mView.showExperts(it.data!!, refresh)
                        if (it.extras!!["hasmore"]!!.toBoolean()) {
                            page++
                        } else {
                            // The list counts as empty only when a refresh comes back with no
                            // items and no more pages; an empty load-more page just marks the end
                            // of the list.
                            if (refresh && it.data!!.isEmpty()) {
                                mView.showEmpty()
                            } else {
                                mView.showNoMore()
                            }
                        }
                    }
                }, {
                    LogUtils.e("AskInvitePresenter", it.message ?: "", it)
                })
        mCompositeDisposable.add(disposable)
    }
}
