/*
 * Fetches the follow state and paged questions for one expert and pushes the results into an
 * ExpertDetailContract.View. Each request is observed on the main thread and added to one
 * CompositeDisposable that unsubscribe clears. A response is acted on only when its code is 200,
 * and errors are only logged. page is the shared cursor: a refresh resets it to 1, and each page
 * that reports more advances it.
 */
package com.priralor.cementask.ui.expert

import com.priralor.cementask.App
import com.priralor.cementask.api.ExpertService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.util.LogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.startActivity

class ExpertDetailPresenter(
        private val expertId: Int,
        private val mView: ExpertDetailContract.View
) : ExpertDetailContract.Presenter {

    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Holds the next page to request; it stays 0 until the first refresh, which subscribe always
     * triggers, sets it to 1.
     */
    private var page: Int = 0

    override fun subscribe() {
        val app = mView.context.applicationContext as App
        if (app.uid > 0) {
            val disposable = UserService.IMPL.checkFollowed(expertId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        if (result.code == 200) {
                            val data = result.data
                            // Only a data value of 1 marks the expert as followed; anything else
                            // leaves the view at its unfollowed default.
                            if (data != null && data == 1) {
                                mView.setFollowed(true)
                            }
                        }
                    }, { error ->
                        LogUtils.e(TAG, error.message ?: "", error)
                    })
            mCompositeDisposable.add(disposable)
        }
        loadQuestions(true)
    }

    override fun unsubscribe() {
        // clear disposes every pending request but leaves the container usable for later adds.
        mCompositeDisposable.clear()
    }

    override fun followExpert() {
        val app = mView.context.applicationContext as App
        if (app.uid > 0) {
            val disposable = UserService.IMPL.followUser(expertId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { mView.setFollowButtonEnabled(false) }
                    .doFinally { mView.setFollowButtonEnabled(true) }
                    .subscribe({ result ->
                        if (result.code == 200) {
                            mView.setFollowed(true)
                        }
                    }, { error ->
                        LogUtils.e(TAG, error.message ?: "", error)
                    })
            mCompositeDisposable.add(disposable)
        } else {
            // A user who is not signed in is sent to the login screen instead of making a request.
            mView.context.startActivity<LoginActivity>()
        }
    }

    override fun unfollowExpert() {
        val app = mView.context.applicationContext as App
        if (app.uid > 0) {
            val disposable = UserService.IMPL.unfollowUser(expertId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { mView.setFollowButtonEnabled(false) }
                    .doFinally { mView.setFollowButtonEnabled(true) }
                    .subscribe({ result ->
                        if (result.code == 200) {
                            mView.setFollowed(false)
                        }
                    }, { error ->
                        LogUtils.e(TAG, error.message ?: "", error)
                    })
            mCompositeDisposable.add(disposable)
        } else {
            mView.context.startActivity<LoginActivity>()
        }
    }

    override fun loadQuestions(refresh: Boolean) {
        if (refresh) {
            page = 1
        }
        val disposable = ExpertService.IMPL.getQuestionList(expertId, page)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { mView.setLoadingIndicator(refresh) }
                .doFinally { mView.setLoadingIndicator(false) }
                .subscribe({ result ->
                    if (result.code == 200) {
                        // The extras arrive as strings: "total" is parsed as an Int, and "hasmore"
                        // counts as true only when it reads "true" in any letter case.
                        mView.showTotalNum(result.extras!!["total"]!!.toInt())
                        mView.showQuestions(result.data!!, refresh)
                        // Example: a refresh gets page 1 with hasmore true, so page becomes 2 for
                        // the next load-more; when page 2 reports hasmore false, page stays 2 and
                        // the list is marked at its end.
                        if (result.extras!!["hasmore"]!!.toBoolean()) {
                            page++
                        } else {
                            // An empty first page with nothing more shows the empty state instead
                            // of the end marker.
                            if (refresh && result.data!!.isEmpty()) {
                                mView.showEmpty()
                            } else {
                                mView.showNoMore()
                            }
                        }
                    }
                }, { error ->
                    LogUtils.e(TAG, error.message ?: "", error)
                })
        mCompositeDisposable.add(disposable)
    }

    companion object {
        private const val TAG = "ExpertDetailPresenter"
    }
}
