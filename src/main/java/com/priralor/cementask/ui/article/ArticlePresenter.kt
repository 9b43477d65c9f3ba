/*
 * Drives the article screen by fetching the article detail, paged comments and follow status, and
 * by following, unfollowing and posting comments. Each request is an Rx stream observed on the
 * Android main thread that pushes results into mView. Only responses with code 200 reach the view,
 * and errors are only logged. Every subscription goes into one CompositeDisposable, so unsubscribe
 * cancels all pending requests at once. The page counter is state shared across successive
 * loadComments calls.
 */
package com.priralor.cementask.ui.article

import com.priralor.cementask.api.ArticleService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.util.LogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class ArticlePresenter(val articleId: Int, val mView: ArticleContract.View): ArticleContract.Presenter {

    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Next comment page to request. It starts at 1, is reset on refresh and advances only when the
     * server reports more pages. For example, page 1 with hasmore "true" makes the next
     * non-refresh call ask for page 2.
     */
    private var page = 1

    override fun subscribe() {
        // Loads the article and the first comment page in parallel, with no ordering between their
        // results.
        loadArticle()
        loadComments(true)
    }

    override fun unsubscribe() {
        // clear disposes the current subscriptions but leaves the container usable, so subscribe
        // can run again later.
        mCompositeDisposable.clear()
    }

    override fun loadArticle() {
        // The loading indicator is shown at subscription and hidden when the stream ends by
        // success, error or disposal.
        val disposable = ArticleService.IMPL.getDetail(articleId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { mView.setLoadingIndicator(true) }
                .doFinally { mView.setLoadingIndicator(false) }
                .subscribe({ result ->
                    if (result.code == 200) {
                        mView.showArticle(result.data!!)
                    }
                }, {e -> LogUtils.e("ArticlePresenter", e.message ?: "", e)})
        mCompositeDisposable.add(disposable)
    }

    override fun loadComments(refresh: Boolean) {
        // The counter is reset before the request is built, so a refresh always asks for page 1.
        if (refresh) page = 1
        val disposable = ArticleService.IMPL.getCommentList(articleId, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({result ->
                    if (result.code == 200) {
                        // The refresh flag is passed on so the view can tell a first page from a
                        // further one.
                        mView.showComments(result.data!!, refresh)
                        // The hasmore value is read as text. toBoolean is true only for "true",
                        // ignoring case, so any other value counts as no more pages.
                        val hasmore = result.extras!!["hasmore"]!!
                        if (hasmore.toBoolean()) {
                            page++
                        } else {
                            // An empty first page shows the empty state. Otherwise the view says
                            // there are no more comments.
                            if (refresh && result.data!!.isEmpty()) {
                                mView.showCommentsEmpty()
                            } else {
                                mView.showNoMore()
                            }
                        }
                    }
                }, {e -> LogUtils.e("ArticlePresenter", e.message ?: "", e)})
        mCompositeDisposable.add(disposable)
    }

    override fun checkFollow(uid: Int) {
        val disposable = UserService.IMPL.checkFollowed(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({result ->
                    if (result.code == 200) {
                        // Only a value of exactly 1 marks the user as followed. Any other value
                        // leaves the view unchanged and never sets it to unfollowed.
                        if (result.data != null && result.data == 1) {
                            mView.setFollowed(true)
                        }
                    }
                }, {e -> LogUtils.e("ArticlePresenter", e.message ?: "", e)})
        mCompositeDisposable.add(disposable)
    }

    override fun followUser(uid: Int) {
        // The follow button stays disabled while the request runs and is re-enabled however the
        // stream ends.
        val disposable = UserService.IMPL.followUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {mView.setFollowButtonEnabled(false)}
                .doFinally {mView.setFollowButtonEnabled(true)}
                .subscribe ({result ->
                    if (result.code == 200) {
                        mView.setFollowed(true)
                    }
                }, {e ->
                    LogUtils.e("ArticlePresenter", e.message ?: "", e)
                })
        mCompositeDisposable.add(disposable)
    }

    override fun unfollowUser(uid: Int) {
        // Mirrors followUser but sets the view to unfollowed on success.
        val disposable = UserService.IMPL.unfollowUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {mView.setFollowButtonEnabled(false)}
                .doFinally {mView.setFollowButtonEnabled(true)}
                .subscribe ({result ->
                    if (result.code == 200) {
                        mView.setFollowed(false)
                    }
                }, {e ->
                    LogUtils.e("ArticlePresenter", e.message ?: "", e)
                })
        mCompositeDisposable.add(disposable)
    }

    override fun postComment(text: String) {
        val disposable = ArticleService.IMPL.postComment(articleId, text)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({result ->
                    if (result.code == 200) {
                        // The posted comment's returned data goes to the view, and the comment
                        // list is not reloaded here.
                        mView.onCommentSuccess(result.data!!)
                    }
                }, {e -> LogUtils.e("ArticlePresenter", e.message ?: "", e)})
        mCompositeDisposable.add(disposable)
    }
}
