/*
 * Drives the question-detail screen over RxJava: subscribe fetches the question and, once that
 * succeeds, chains the request for the first answer page, while later loadAnswers calls continue
 * paging. Each result is observed on the Android main thread before any view call. Every request's
 * disposable goes into one CompositeDisposable, so unsubscribe cancels all requests in flight. The
 * page field is shared by subscribe and loadAnswers and holds the page the next non-refresh
 * loadAnswers call requests.
 */
package com.priralor.cementask.ui.question

import android.widget.Toast
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.util.LogUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * 问题详情P
 */

class QuestionDetailPresenter(val qid: Int, val mView: QuestionDetailContract.View) : QuestionDetailContract.Presenter{

    /**
     * Cleared rather than disposed in unsubscribe, so it still accepts new subscriptions if
     * subscribe runs again.
     */
    private val mCompositeDisposable = CompositeDisposable()
    private var page: Int = 1

    override fun subscribe() {

        // Reset before the chain starts, so a new subscribe does not continue from an earlier
        // session's page.
        page = 1
        val disposable = QuestionService.IMPL.getDetail(qid)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { result ->

                    if (result.code == 200) {

                        // Shown before the answers request is issued; a 200 result with null data
                        // throws here, and the chain's error handler receives it.
                        mView.showQuestion(result.data!!)

                        // Always requests page 1 here, whatever the page field holds.
                        QuestionService.IMPL.getAnswerList(qid, 1)
                                .observeOn(AndroidSchedulers.mainThread())
                    }
                    else{
                        Toast.makeText(mView.context, result.msg, Toast.LENGTH_SHORT).show()
                        // Fails the chain so no answer request is made; beyond the toast, the
                        // error is only logged below.
                        Observable.error(Exception("问题取失败"))
                    }
                }
                .doOnSubscribe{ mView.setLoadingIndicator(true)}
                .doFinally { mView.setLoadingIndicator(false) }
                .subscribe({result ->
                    if (result.code == 200) {

                        // True marks this as the first page.
                        mView.showAnswers(result.data!!, true)
                        // 解析extra
                        val extra = result.extras!!

                        // The "hasmore" extra must be present: only "true" (any case) means more
                        // pages. Page 1 was just shown, so the next load asks for page 2.
                        if (java.lang.Boolean.parseBoolean(extra["hasmore"]!!))
                            page = 2
                        else{
                            if (result.data!!.isEmpty())
                                // An empty first page with no further pages means the question has
                                // no answers.
                                mView.showAnswerEmpty()
                            else
                                mView.showNoMore()
                        }
                    }
                }){
                    // Errors, including the failed-question case, are only logged; doFinally still
                    // clears the loading indicator.
                    e -> LogUtils.e("QuestionDetailPresenter", e.message?:"", e)
                }
        mCompositeDisposable.add(disposable)
    }

    override fun unsubscribe() {
        mCompositeDisposable.clear()
    }

    override fun loadQuestion() {

        // Reloads only the question, with the loading indicator; a non-200 result changes nothing
        // on screen.
        val disposable = QuestionService.IMPL.getDetail(qid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{ mView.setLoadingIndicator(true)}
                .doFinally { mView.setLoadingIndicator(false) }
                .subscribe({result ->
                    if (result.code == 200) {
                        mView.showQuestion(result.data!!)
                    }
                }){ e -> LogUtils.e("QuestionDetailPresenter", e.message?:"", e)}

        mCompositeDisposable.add(disposable)
    }

    override fun loadAnswers(refresh: Boolean) {

        if (refresh)
            // A refresh restarts at page 1; otherwise page holds the value left by the last
            // successful load.
            page = 1

        val disposable = QuestionService.IMPL.getAnswerList(qid, page)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({result ->
                    if (result.code == 200) {
                        mView.showAnswers(result.data!!, refresh)
                        // 解析extra
                        val extra = result.extras!!

                        // For example, if page 2 returns with hasmore set to true, page becomes 3
                        // for the next call; without more pages it stays unchanged.
                        if (java.lang.Boolean.parseBoolean(extra["hasmore"]!!))
                            page++
                        else{
                            // Only an empty refresh counts as having no answers; an empty later
                            // page still shows no more.
                            if (refresh && result.data!!.isEmpty())
                                mView.showAnswerEmpty()
                            else
                                mView.showNoMore()
                        }
                    }
                }){
                    e -> LogUtils.e("QuestionDetailPresenter", e.message?:"", e)
                }
        mCompositeDisposable.add(disposable)
    }

    override fun checkFollow(uid: Int) {

        val disposable = UserService.IMPL.checkFollowed(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.code == 200 && result.data == 1) {
                        mView.setFollowed(true)
                    }
                }){ e -> LogUtils.e("QuestionDetailPresenter", e.message?:"", e)}

        mCompositeDisposable.add(disposable)
    }

    override fun followUser(uid: Int) {

        val disposable = UserService.IMPL.followUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{ mView.setFollowButtonEnabled(false) }
                .doFinally { mView.setFollowButtonEnabled(true) }
                .subscribe({ result ->
                    if (result.code == 200) {
                        mView.setFollowed(true)
                    }
                }){ e -> LogUtils.e("QuestionDetailPresenter", e.message?:"", e)}

        mCompositeDisposable.add(disposable)
    }

    override fun unfollowUser(uid: Int) {

        val disposable = UserService.IMPL.unfollowUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{ mView.setFollowButtonEnabled(false) }
                .doFinally { mView.setFollowButtonEnabled(true) }
                .subscribe({ result ->
                    if (result.code == 200) {
                        mView.setFollowed(false)
                    }
                }){ e -> LogUtils.e("QuestionDetailPresenter", e.message?:"", e)}

        mCompositeDisposable.add(disposable)
    }

    override fun markSolved() {

        // Created here, but shown only when the request is subscribed; it is dismissed in
        // doFinally, including when unsubscribe disposes the request.
        val dialog = mView.context.indeterminateProgressDialog("数据提交中...")

        val disposable = QuestionService.IMPL.solve(qid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{ dialog.show()}
                .doFinally { dialog.dismiss() }
                .subscribe({result ->
                    if (result.code == 200){
                        // Only a 200 result reports success; other codes just dismiss the dialog
                        // without a message.
                        mView.markSuccess()
                    }
                }){ e -> LogUtils.e("QuestionDetailPresenter", e.message?:"", e)}

        mCompositeDisposable.add(disposable)

    }
}
