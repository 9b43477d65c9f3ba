/*
 * Loads the expert screen's data from ExpertService and pushes it to an ExpertContract.View on the
 * main thread. subscribe fetches the categories and top users together for the first display,
 * while loadCategories and loadTopUsers refetch each list alone for pull-to-refresh. Every request
 * is added to one CompositeDisposable that unsubscribe clears.
 */
package com.priralor.cementask.ui.expert

import com.priralor.cementask.api.ExpertService
import com.priralor.cementask.bean.Category
import com.priralor.cementask.bean.Result
import com.priralor.cementask.bean.User
import com.priralor.cementask.util.LogUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

class ExpertPresenter(private val mView: ExpertContract.View) : ExpertContract.Presenter {
    private val mCompositeDisposable = CompositeDisposable()
    override fun subscribe() {
        // zip emits a single pair only after both requests have answered; if either one fails, the
        // error handler runs and neither list is shown.
        val disposable = Observable.zip(ExpertService.IMPL.getCategoryList(), ExpertService.IMPL.getTop10(),
                BiFunction<Result<List<Category>>, Result<List<User>>, Pair<Result<List<Category>>, Result<List<User>>>> { t1, t2 -> t1 to t2 })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { mView.setLoadingIndicator(true) }
                .doFinally { mView.setLoadingIndicator(false) }
                .subscribe({
                    zipResult ->
                    if (zipResult.first.code == 200) {
                        mView.showCategories(zipResult.first.data!!)
                    }
                    if (zipResult.second.code == 200) {
                        mView.showTopUsers(zipResult.second.data!!)
                    }
                }, { e-> LogUtils.e("ExpertPresenter", e.message?:"", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun loadCategories() {
        // Used by pull-to-refresh, so the 我的关注 tile follows a login or logout.
        // The pull's loading indicator is left to loadTopUsers().
        val disposable = ExpertService.IMPL.getCategoryList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result -> if (result.code == 200) mView.showCategories(result.data!!) },
                        { e-> LogUtils.e("ExpertPresenter", e.message?:"", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun loadTopUsers() {
        // Used by pull-to-refresh, beside loadCategories().
        val disposable = ExpertService.IMPL.getTop10()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { mView.setLoadingIndicator(true) }
                .doFinally { mView.setLoadingIndicator(false) }
                .subscribe({ result ->
                    if (result.code == 200) {
                        mView.showTopUsers(result.data!!)
                    }
                }, { e-> LogUtils.e("ExpertPresenter", e.message?:"", e) })
        mCompositeDisposable.add(disposable)
    }

    override fun unsubscribe() {
        // clear disposes the pending requests, so no callback reaches a destroyed view, but it
        // leaves the container usable for later calls.
        mCompositeDisposable.clear()
    }
}
