/*
 * Loads one category's questions page by page for a QuestionsContract.View, starting again from
 * page 1 on subscribe or on refresh. After each successful page, the server's hasmore flag decides
 * whether page advances or the view shows the empty or finished state. Requests are kept in a
 * CompositeDisposable that unsubscribe clears.
 */
package com.priralor.cementask.ui.question

import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.util.LogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class QuestionsPresenter(private val cid: String, private val mView: QuestionsContract.View) :
    QuestionsContract.Presenter {
    private val mCompositeDisposable = CompositeDisposable()
    private var page = 1

    override fun subscribe() {
        loadQuestions(true)
    }

    override fun unsubscribe() {
        mCompositeDisposable.clear()
    }

    override fun loadQuestions(refresh: Boolean) {
        if (refresh) {
            page = 1
        }
        val disposable = QuestionService.IMPL
                .getQuestionList(cid, page)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { mView.setLoadingIndicator(refresh) }
                .doFinally { mView.setLoadingIndicator(false) }
                .subscribe({ result ->
                    if (result.code == 200) {
                        mView.showQuestions(result.data!!, refresh)
                        val hasmore = result.extras!!["hasmore"]!!.toBoolean()
                        // With hasmore true after page 1, the next load asks for page 2; a refresh
                        // that returns no items shows the empty state, and any other last page
                        // shows no-more.
                        if (hasmore) {
                            page++
                        } else if (refresh && result.data!!.isEmpty()) {
                            mView.showEmpty()
                        } else {
                            mView.showNoMore()
                        }
                    }
                }, { e ->
                    LogUtils.e("QuestionsPresenter", e.message?:"", e)
                })
        mCompositeDisposable.add(disposable)
    }
}
